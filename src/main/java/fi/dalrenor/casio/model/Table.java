/*
 * Base for typed records of the device database. Each subclass registers its Field objects in
 * defineFields, and its @TableInfo annotation names the primary key and the database location.
 * Values come in through parse from a Cursor or a JSONObject; both paths pass through
 * setFieldValue. Values go out through getContentValues and getJson, and getSelection with
 * buildSelectionArgs serves key-based queries, with placeholders and arguments sharing the
 * pkFieldNames order. The static lists give the table classes that are synced.
 */
package fi.dalrenor.casio.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.fields.BinaryField;
import fi.dalrenor.casio.model.fields.CharacterField;
import fi.dalrenor.casio.model.fields.DateTimeField;
import fi.dalrenor.casio.model.fields.NumberField;
import fi.dalrenor.casio.model.item.Department;
import fi.dalrenor.casio.model.item.Group;
import fi.dalrenor.casio.model.item.Item;
import fi.dalrenor.casio.model.item.SetMenu;
import fi.dalrenor.casio.model.item.SetMenuDetail;
import fi.dalrenor.casio.model.item.SetMenuUnitPrice;
import fi.dalrenor.casio.model.sales.settings.Clerk;
import fi.dalrenor.casio.model.sales.settings.ClerkGroup;
import fi.dalrenor.casio.model.sales.settings.ClerkGroupDetail;
import fi.dalrenor.casio.model.sales.settings.DallasKey;
import fi.dalrenor.casio.model.sales.settings.ItemClassification;
import fi.dalrenor.casio.model.sales.settings.ItemDiscount;
import fi.dalrenor.casio.model.sales.settings.ItemSetting;
import fi.dalrenor.casio.model.sales.settings.MixnMatchCondition;
import fi.dalrenor.casio.model.sales.settings.SelectiveItem;
import fi.dalrenor.casio.model.settings.ClerkConsolidationSettings;
import fi.dalrenor.casio.model.system.CurrencyExchangeMaster;
import fi.dalrenor.casio.model.system.CurrencyMaster;
import fi.dalrenor.casio.model.system.CurrencyTypeMaster;
import fi.dalrenor.casio.model.system.TaxMaster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Table {
	
	private static final String SCHEME = "content";
	private static final String CASIO_PROVIDER = "jp.co.casio.caios.framework.database";
	
	private static final Object NULL = new Object();

	protected Version.VERSION version;

	/**
	 * Fields keyed by column name. It is a HashMap, so the iteration order in getAllFields,
	 * getJson, getContentValues and isValid is unspecified.
	 */
	protected Map<String, Field> fields;
	/**
	 * Primary-key column names in annotation order; getPrimaryKey, getId, getSelection and
	 * buildSelectionArgs all follow this order.
	 */
	protected String[] pkFieldNames;
	
	/**
	 * The map is created before defineFields so that the subclass's addField calls have somewhere
	 * to go. defineFields runs from this constructor, before the subclass's own field
	 * initializers, so it must not rely on them.
	 */
	public Table(Version.VERSION version) {
		if (Version.VERSION.UNKNOWN.equals(version)) {
			throw new IllegalStateException(Messages.UNKNOWN_VERSION);
		}
		this.version = version;
		
		fields = new HashMap<String, Field>();
		defineFields();
		pkFieldNames = definePrimaryKey();
	}
	
	protected String[] definePrimaryKey() {
		TableInfo tableInfo = getClass().getAnnotation(TableInfo.class);
		if (tableInfo == null) {
			throw new IllegalStateException("Table info not defined");
		}
		
		pkFieldNames = tableInfo.primaryKey();
		
		return pkFieldNames;
	}
	
	protected abstract void defineFields();
	
	/**
	 * Keys by getName(), so a second field with the same name replaces the first.
	 */
	protected void addField(Field field) {
		fields.put(field.getName(), field);
	}
	
	public static Uri getUri(Class<? extends Table> clazz) {
		Uri.Builder uri = new Uri.Builder();
		
		TableInfo tableInfo = clazz.getAnnotation(TableInfo.class);
		if (tableInfo == null) {
			throw new IllegalStateException("Table info not defined");
		}
		
		uri.scheme(SCHEME);
		uri.authority(CASIO_PROVIDER);
		uri.appendPath(tableInfo.database());
		uri.appendPath(tableInfo.tablename());
		
		return uri.build();
	}
	
	public static Uri getUri(Table obj) {
		return getUri(obj.getClass());
	}
	
	/**
	 * Returns the map's live values view, not a copy.
	 */
	public Collection<Field> getAllFields() {
		return fields.values();
	}
	
	public Field getField(String name) {
		return fields.get(name);
	}
	
	/**
	 * fieldName must name a defined field; otherwise field is null and the first call on it throws
	 * NullPointerException. A null value takes the field's default if it has one. Other values are
	 * cast to the field's Java type, so a mismatched object throws ClassCastException.
	 */
	public void setFieldValue(String fieldName, Object value) throws NumberFormatException {
		Field field = fields.get(fieldName);
		
		if (value == null) {
			if (field.hasDefaultValue()) {
				field.setValue(field.getDefaultValue());
			} else {
				field.setValue(null);
			}
		} else {
			switch (field.getType()) {
			case BINARY:
				((BinaryField) field).setValue((byte[]) value);
				break;
			case CHARACTER:
				((CharacterField) field).setValue((String) value);
				break;
			case NUMBER:
				if (value instanceof Number) {
					((NumberField) field).setValue((Number) value);
				} else if(value instanceof String) {
					// Strings are parsed: an empty one sets null, not the default; "12.5" gives
					// Float 12.5, "42" gives Long 42, and "4x" throws NumberFormatException to the
					// caller.
					String strval = (String) value;
					if (strval.length() == 0) {
						((NumberField) field).setValue(null);
					} else if(strval.contains(".")) {
						((NumberField) field).setValue(Float.parseFloat(strval));
					} else {
						((NumberField) field).setValue(Long.parseLong(strval));
					}
				} else {
					// Any other object, such as a Boolean, is rejected here.
					throw new IllegalStateException(String.format("Unexpected value type. %1$s %2$s", fieldName, value));
				}
				break;
			}
		}
	}
	
	/**
	 * Looks up each key name in order; a name with no registered field yields a null element.
	 */
	public Field[] getPrimaryKey() {
		Field[] pkFields = new Field[pkFieldNames.length];
		for (int i = 0; i < pkFieldNames.length; i++) {
			pkFields[i] = getField(pkFieldNames[i]);
		}
		return pkFields;
	}
	
	/**
	 * Joins key values with '-', so values 3 and "A" give "3-A"; a null value appears as "null".
	 * isValid puts this id in its error text.
	 */
	public String getId() {
		StringBuilder sb = new StringBuilder();
		
		Field[] pk = getPrimaryKey();
		for (Field field : pk) {
			if (sb.length() > 0) {
				sb.append('-');
			}
			sb.append(field.getValue());
		}
		
		return sb.toString();
	}
	
	/**
	 * Static form for when only the class is known; it gives the same text as the instance method
	 * for that class.
	 */
	public static String getSelection(Class<? extends Table> clazz) {
		TableInfo tableInfo = clazz.getAnnotation(TableInfo.class);
		if (tableInfo == null) {
			throw new IllegalStateException("Table info not defined");
		}
		
		return buildSelection(tableInfo.primaryKey());
	}
	
	public String getSelection() {
		return buildSelection(pkFieldNames);
	}
	
	/**
	 * ["CODE","TYPE"] gives "CODE=? AND TYPE=?". Placeholders follow the array order, which
	 * buildSelectionArgs matches.
	 */
	public static String buildSelection(String[] names) {
		StringBuilder sb =  new StringBuilder();
		for (String col : names) {
			if (sb.length() > 0) {
				sb.append(" AND ");
			}
			sb.append(col).append("=?");
		}
		return sb.toString();
	}
	
	/**
	 * Null values become explicit NULL entries, so an update writes NULL to those columns.
	 */
	public ContentValues getContentValues() {
		ContentValues cont = new ContentValues();
		
		Collection<Field> fields = getAllFields();
		for (Field field : fields) {
			if (field.getValue() == null) {
				cont.putNull(field.getName());
			} else {
				switch (field.getType()) {
				case BINARY:
					cont.put(field.getName(), (byte[]) field.getValue());
					break;
				case CHARACTER:
					Object value = field.getValue();
					
					// enum values are stored by their string form
					if (value.getClass().isEnum()) {
						cont.put(field.getName(), value.toString());
					} else {
						cont.put(field.getName(), (String) field.getValue());
					}
					
					break;
				case NUMBER:
					// Integer and Long are stored as they are; any other Number is cast to Float,
					// so a Double here throws ClassCastException.
					if (field.getValue() instanceof Integer) {
						cont.put(field.getName(), (Integer) field.getValue());
					} else if (field.getValue() instanceof Long) {
						cont.put(field.getName(), (Long) field.getValue());
					} else {
						cont.put(field.getName(), (Float) field.getValue());
					}
					break;
				}
			}
		}
		
		return cont;
	}
	
	/**
	 * Values come in pkFieldNames order to match getSelection's placeholders. Every key field must
	 * hold a value, because a null makes getClass() or toString() throw NullPointerException. A
	 * BINARY key throws IllegalArgumentException.
	 */
	public String[] buildSelectionArgs() {
		Field[] pkFields =  getPrimaryKey();
		String[] values = new String[pkFields.length];
		for (int i = 0; i < pkFields.length; i++) {
			switch (pkFields[i].getType()) {
			case CHARACTER:
				Object value = pkFields[i].getValue();
				if (value.getClass().isEnum()) {
					values[i] = value.toString();
				} else {
					values[i] = (String) pkFields[i].getValue();
				}
				break;
			case NUMBER:
				values[i] = pkFields[i].getValue().toString();
				break;
			default:
				throw new IllegalArgumentException("Unexpected field type encountered while building primary key");
			}
		}
		return values;
	}
	
	/**
	 * Returns true or throws: the first invalid field, in map order, raises CasioException naming
	 * the table, getId(), the field and its string value. It never returns false.
	 */
	public boolean isValid() throws CasioException {
		for (Field field : fields.values()) {
			if (!field.isValid()) {
				TableInfo tableInfo = getClass().getAnnotation(TableInfo.class);
				throw new CasioException(String.format("Invalid field for %1$s id: %2$s, name: %3$s, value: %4$s ", tableInfo.tablename(), getId(), field.getName(), field.getStringValue()));
			}
		}
		return true;
	}
	
	/**
	 * Binary fields are left out. With formatDatesToUTC set, DateTimeField values pass through
	 * System.convertToUTC. org.json's put drops a key whose value is null, so fields without a
	 * value are absent from the result.
	 */
	public JSONObject getJson(boolean formatDatesToUTC) throws JSONException {
		JSONObject json = new JSONObject();
		for (Field field : fields.values()) {
			if (formatDatesToUTC && field instanceof DateTimeField) {
				json.put(field.getName(), fi.dalrenor.casio.System.convertToUTC((String)field.getValue()));
			} else if (field.getType() != Field.FieldType.BINARY) {
				json.put(field.getName(), field.getValue());
			}
		}
		return json;
	}
	
	/**
	 * The cursor must already be on a row. Every column must match a defined field, or
	 * CasioException UNKNOWN_COLUMN is thrown, even after earlier columns were set.
	 */
	protected void parse(Cursor cursor) throws CasioException {
		for (String col : cursor.getColumnNames()) {
			if (!fields.containsKey(col)) {
				throw new CasioException(CasioException.ErrorMessages.UNKNOWN_COLUMN, col);
			}
			int columnIndex = cursor.getColumnIndex(col);
			try {
				// check if the API supports getType()
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// Dispatches on the stored SQLite type. NULL and BLOB columns match no case,
					// so those fields keep their current value. Strings read into NUMBER fields
					// are then parsed by setFieldValue.
					switch (cursor.getType(columnIndex)) {
						case Cursor.FIELD_TYPE_INTEGER:
							setFieldValue(col, cursor.getLong(columnIndex));
							break;
						case Cursor.FIELD_TYPE_FLOAT:
							setFieldValue(col, cursor.getFloat(columnIndex));
							break;
						case Cursor.FIELD_TYPE_STRING:
							setFieldValue(col, cursor.getString(columnIndex));
							break;
					}
				
				// use pre-HC API
				} else {
					
					// Without getType, the field's class picks the getter, and other field kinds
					// are skipped.
					Field field = getField(col);
					
					if (field instanceof CharacterField) {
						setFieldValue(col, cursor.getString(columnIndex));
					} else if (field instanceof NumberField) {
						setFieldValue(col, cursor.getLong(columnIndex));
					}
				}
				
			} catch (NumberFormatException e) {
				// Parse failures from setFieldValue surface as CasioException.
				throw new CasioException(e);
			}
		}
	}
	
    protected void parse(JSONObject json) throws CasioException {
    	parse(false, json);
    }
	
	/**
	 * Only keys present in json are set, and other fields keep their values. An unknown key throws
	 * CasioException, and JSONException and NumberFormatException are wrapped the same way.
	 */
	public void parse(boolean utcDates, JSONObject json) throws CasioException {
		
		@SuppressWarnings("unchecked")
		Iterator<String> fieldNames = json.keys();
		
		try {
			while (fieldNames.hasNext()) {
				String fieldKey = fieldNames.next();
				
				Field field = getField(fieldKey);
				if (field == null) {
					throw new CasioException(String.format("Unknown field, %1$s", fieldKey));
				}
	
				// A JSON null goes through setFieldValue(null), so the field's default applies.
				if (json.isNull(fieldKey)) {
					setFieldValue(fieldKey, null);
				} else if (field instanceof DateTimeField) {
				
					/* convert UTC datetimes to local time when requested */
					if (utcDates) {
						setFieldValue(fieldKey, fi.dalrenor.casio.System.convertFromUTC(json.getString(fieldKey)));
					} else {
						setFieldValue(fieldKey, json.getString(fieldKey));
					}
					
				} else if(field instanceof CharacterField) {
					setFieldValue(fieldKey, json.getString(fieldKey));
				} else if(field instanceof NumberField) {
					
					NumberField numberField = (NumberField) field;
					// Scale 0 reads a long. Other scales read the text and parse a float, so
					// "12.50" becomes 12.5. Empty text gives null only for nullable fields;
					// otherwise Float.parseFloat throws and the error is wrapped.
					if(field.getScale() == 0) {
						setFieldValue(fieldKey, json.getLong(fieldKey));
					} else {
						String val = json.getString(fieldKey);
						if (numberField.isNullable() && val.length() == 0) {
							setFieldValue(fieldKey, null);
						} else {
							setFieldValue(fieldKey, Float.parseFloat(val));
						}
					}
				} else {
					throw new CasioException(String.format("Unexpected field type %1$s : %2$s", fieldKey, field.getClass().getSimpleName()));
				}
			}
		} catch (JSONException e) {
			throw new CasioException(e);
		} catch (NumberFormatException e) {
			throw new CasioException(e);
		}
	}
	
	/**
	 * True when the annotation's database is SUMMARY or ARCHIVE.
	 */
	public static boolean isArchived(TableInfo tableInfo) {
		return tableInfo.database().equals("SUMMARY") || tableInfo.database().equals("ARCHIVE");
	}
	
	/**
	 * Builds a new list of 19 table classes on each call; listAllTableNames maps it to table names
	 * in the same order.
	 */
	public static List<Class> allSyncedTables() {
		List<Class> tables = new ArrayList<Class>();
		Collections.addAll(tables, 
    			ClerkGroup.class, ClerkGroupDetail.class, 
    			Clerk.class, DallasKey.class, ItemClassification.class, 
    			ItemDiscount.class, ItemSetting.class, MixnMatchCondition.class, 
    			SelectiveItem.class, Department.class, Group.class, 
    			Item.class, SetMenu.class, SetMenuDetail.class, 
    			SetMenuUnitPrice.class, CurrencyMaster.class, 
    			CurrencyTypeMaster.class, CurrencyExchangeMaster.class, TaxMaster.class);
		return tables;
	}
	
	public static List<String> listAllTableNames() {
		List<String> names = new ArrayList<String>();
		for( Class c : allSyncedTables() ) {
			TableInfo tableInfo = (TableInfo) c.getAnnotation(TableInfo.class);
			if (tableInfo == null) {
				throw new IllegalStateException("Table info not defined");
			}
			names.add(tableInfo.tablename());
		}
		return names;
	}
	
	/**
	 * Holds the same 19 classes as allSyncedTables plus ClerkConsolidationSettings, 20 in all.
	 * They come in a fixed order that differs from allSyncedTables, and each call builds a new
	 * list.
	 */
	public static List<Class<? extends Table>> listSyncableTables() {
        
        List<Class<? extends Table>> tables = new ArrayList<Class<? extends Table>>();
        
        tables.add(TaxMaster.class);
        
        tables.add(CurrencyMaster.class);
        tables.add(CurrencyTypeMaster.class);
        tables.add(CurrencyExchangeMaster.class);
        
        tables.add(ClerkGroup.class);
        tables.add(ClerkGroupDetail.class);
        tables.add(Clerk.class);
        tables.add(DallasKey.class); // after Clerk table
        
        tables.add(ItemClassification.class);
        tables.add(ItemDiscount.class);
        tables.add(ItemSetting.class);
        tables.add(SelectiveItem.class);
        
        tables.add(Group.class);
        tables.add(Department.class);
        
        tables.add(SetMenu.class);
        tables.add(SetMenuDetail.class);
        tables.add(SetMenuUnitPrice.class);
        
        tables.add(Item.class);
        
        tables.add(MixnMatchCondition.class);
        
        tables.add(ClerkConsolidationSettings.class);
        
        return tables;
    }
}
