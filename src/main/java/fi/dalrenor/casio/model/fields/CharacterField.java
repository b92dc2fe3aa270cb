/*
 * Text column whose shared validator enforces nullability and a maximum length equal to size.
 * Constructors that take a validator use it in place of that check, and those that take a default
 * start the value at it.
 */
package fi.dalrenor.casio.model.fields;

import fi.dalrenor.casio.model.Field;

public class CharacterField extends AbstractField<String> {

	private static final FieldValidator basicValidator = new FieldValidator() {
		
		@Override
		public boolean validate(Field field) {
			final CharacterField characterField = (CharacterField)field;
			
			boolean success = true;
			
			if(!characterField.isNullable()) {
				success = characterField.getValue() != null;
			}
			
			// Length is checked only for a non-null value. With size 6, "000001" passes and
			// "0000001" (7 characters) fails, and a null in a nullable field passes.
			if(success && characterField.getValue() != null) {
				success = characterField.getValue().length() <= characterField.getSize();			
			}
			
			return success;
		}
	};
		
	public CharacterField(String fieldName, int size, boolean nullable) {
		super(fieldName, FieldType.CHARACTER, size, nullable, basicValidator);
	}

	public CharacterField(String fieldName, int size, boolean nullable, FieldValidator validator) {
		super(fieldName, FieldType.CHARACTER, size, nullable, validator);
	}
	
	public CharacterField(String fieldName, int size, boolean nullable, String defaultValue) {
		super(fieldName, FieldType.CHARACTER, size, nullable, defaultValue, basicValidator);
	}
	
	public CharacterField(String fieldName, int size, boolean nullable, String defaultValue, FieldValidator validator) {
		super(fieldName, FieldType.CHARACTER, size, nullable, defaultValue, validator);	
	}
}
