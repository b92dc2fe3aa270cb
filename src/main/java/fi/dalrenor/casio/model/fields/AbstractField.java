/*
 * Base column holder shared by the typed fields. It fixes a field's name, type, size, scale and
 * nullability at construction, and keeps a mutable current value and a replaceable validator.
 * Constructors that take a default copy it into the current value and set the default flag; the
 * others leave the value null. isValid hands the whole field to the validator, which reads value,
 * size and nullability back through the getters.
 */
package fi.dalrenor.casio.model.fields;

import fi.dalrenor.casio.model.Field;

public abstract class AbstractField<T> implements Field<T> {
	
	protected final FieldType type;
	
	protected final boolean nullable;
	
	protected final String fieldName;
	
	protected final int size;
	
	/**
	 * Stays -1 when a constructor without a scale argument is used, so getScale returns -1 for
	 * those fields.
	 */
	protected int scale = -1;
	
	/**
	 * Set true by every constructor that takes a default, even when the default passed is null;
	 * hasDefaultValue reports this flag, not whether defaultValue is non-null.
	 */
	protected boolean hasDefaultValue = false;
	
	protected T defaultValue;
	
	protected T value;
	
	/**
	 * Not final: setValidator may swap it after construction, and it stays null when neither a
	 * constructor nor the setter supplies one.
	 */
	protected FieldValidator validator;

	public AbstractField(String fieldName, FieldType type, int size, int scale, boolean nullable) {
		super();
		
		this.fieldName = fieldName;
		this.type = type;
		this.size = size;
		this.scale = scale;
		this.nullable = nullable;
	}
	
	public AbstractField(String fieldName, FieldType type, int size, int scale, boolean nullable, FieldValidator validator) {
		super();
		
		this.fieldName = fieldName;
		this.type = type;
		this.size = size;
		this.scale = scale;
		this.nullable = nullable;
		this.validator = validator;
	}

	/**
	 * Starts the current value at the default, so getValue returns the default until setValue is
	 * called.
	 */
	public AbstractField(String fieldName, FieldType type, int size, int scale, boolean nullable, T defaultValue) {
		super();
		
		this.fieldName = fieldName;
		this.type = type;
		this.size = size;
		this.scale = scale;		
		this.nullable = nullable;
		this.hasDefaultValue = true;
		this.defaultValue = defaultValue;
		this.value = defaultValue;
	}
	
	public AbstractField(String fieldName, FieldType type, int size, int scale, boolean nullable, T defaultValue, FieldValidator validator) {
		super();
		
		this.fieldName = fieldName;
		this.type = type;
		this.size = size;
		this.scale = scale;		
		this.nullable = nullable;
		this.hasDefaultValue = true;
		this.defaultValue = defaultValue;
		this.value = defaultValue;
		this.validator = validator;
	}

	/**
	 * Variants without a scale argument leave scale at its initial -1.
	 */
	public AbstractField(String fieldName, FieldType type, int size, boolean nullable) {
		super();
		
		this.fieldName = fieldName;
		this.type = type;
		this.size = size;
		this.nullable = nullable;
	}
	
	public AbstractField(String fieldName, FieldType type, int size, boolean nullable, FieldValidator validator) {
		super();
		
		this.fieldName = fieldName;
		this.type = type;
		this.size = size;
		this.nullable = nullable;
		this.validator = validator;
	}

	public AbstractField(String fieldName, FieldType type, int size, boolean nullable, T defaultValue) {
		super();
		
		this.fieldName = fieldName;
		this.type = type;
		this.size = size;
		this.nullable = nullable;
		this.hasDefaultValue = true;
		this.defaultValue = defaultValue;
		this.value = defaultValue;
	}
	
	public AbstractField(String fieldName, FieldType type, int size, boolean nullable, T defaultValue, FieldValidator validator) {
		super();
		
		this.fieldName = fieldName;
		this.type = type;
		this.size = size;
		this.nullable = nullable;
		this.hasDefaultValue = true;
		this.defaultValue = defaultValue;
		this.value = defaultValue;
		this.validator = validator;
	}

	public FieldType getType() {
		return type;
	}

	@Override
	public String getName() {
		return fieldName;
	}

	@Override
	public void setValue(T value) {
		this.value = value;
	}

	@Override
	public T getValue() {
		return value;
	}

	@Override
	public String getStringValue() {
		// A null value yields null, not the text "null".
		return value != null ? value.toString() : null;
	}

	@Override
	public void setValidator(FieldValidator validator) {
		this.validator = validator;
	}

	@Override
	public boolean isValid() {		
		// With no validator the field is reported invalid rather than valid.
		return validator != null && validator.validate(this);
	}

	@Override
	public boolean isNullable() {
		return nullable;
	}

	@Override
	public int getSize() {
		return size;
	}

	@Override
	public int getScale() {
		return scale;
	}

	@Override
	public boolean hasDefaultValue() {
		return hasDefaultValue;
	}

	@Override
	public T getDefaultValue() {
		return defaultValue;
	}
}
