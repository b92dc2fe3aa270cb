/*
 * Numeric column holding any Number, with an optional scale. Each constructor without a validator
 * argument installs the shared basicValidator, and each one with that argument uses the passed
 * validator instead. Defaults are taken as Long, so a field built with a default starts out
 * holding a Long, though setValue accepts any Number.
 */
package fi.dalrenor.casio.model.fields;

import fi.dalrenor.casio.model.Field;

public class NumberField extends AbstractField<Number> {

	private static final FieldValidator basicValidator = new FieldValidator() {
		
		@Override
		public boolean validate(Field field) {
			return false;
		}
	};
	
	public NumberField(String fieldName, int size, boolean nullable) {
		super(fieldName, FieldType.NUMBER, size, nullable, basicValidator);
	}

	public NumberField(String fieldName, int size, boolean nullable, FieldValidator validator) {
		super(fieldName, FieldType.NUMBER, size, nullable, validator);
	}
	
	/**
	 * Passing scale here sets what getScale returns; the constructors without it report -1.
	 */
	public NumberField(String fieldName, int size, int scale, boolean nullable) {
		super(fieldName, FieldType.NUMBER, size, scale, nullable, basicValidator);
	}
	
	public NumberField(String fieldName, int size, int scale, boolean nullable, FieldValidator validator) {
		super(fieldName, FieldType.NUMBER, size, scale, nullable, validator);
	}
	
	/**
	 * A Long default is stored as the field's Number value and also marks the field as having a
	 * default.
	 */
	public NumberField(String fieldName, int size, boolean nullable, Long defaultValue) {
		super(fieldName, FieldType.NUMBER, size, nullable, defaultValue, basicValidator);
	}
	
	public NumberField(String fieldName, int size, boolean nullable, Long defaultValue, FieldValidator validator) {
		super(fieldName, FieldType.NUMBER, size, nullable, defaultValue, validator);	
	}

	public NumberField(String fieldName, int size, int scale, boolean nullable, Long defaultValue) {
		super(fieldName, FieldType.NUMBER, size, scale, nullable, defaultValue, basicValidator);
	}
	
	public NumberField(String fieldName, int size, int scale, boolean nullable, Long defaultValue, FieldValidator validator) {
		super(fieldName, FieldType.NUMBER, size, scale, nullable, defaultValue, validator);	
	}

}
