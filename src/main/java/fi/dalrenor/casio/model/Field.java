/*
 * Contract for one typed column in a Table: its name, size, scale and nullability, its current and
 * default value, and a settable validator behind isValid.
 */
package fi.dalrenor.casio.model;

import fi.dalrenor.casio.model.fields.FieldValidator;

public interface Field<T> {
	
	public interface CommonFields {
		static final String CREATEDATETIME = "CREATEDATETIME";
		static final String REMARKS = "REMARKS";
		static final String UPDATEDATETIME = "UPDATEDATETIME";
	}
	
	/**
	 * Table switches on this to choose the casts, ContentValues storage and JSON output for a
	 * value.
	 */
	enum FieldType {
		CHARACTER, NUMBER, BINARY
	}

	void setValidator(FieldValidator validator);
	
	boolean isValid();
	
	String getStringValue();

	String getName();

	int getSize();

	T getValue();
	
	void setValue(T value);
	
	FieldType getType();
	
	int getScale();
	
	boolean isNullable();
	
	boolean hasDefaultValue();
	
	T getDefaultValue();
}
