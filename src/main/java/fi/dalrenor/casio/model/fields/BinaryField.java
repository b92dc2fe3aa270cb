/*
 * Byte-array column whose shared validator only requires a non-null value when the field is not
 * nullable. The validator does not compare the array length with size.
 */
package fi.dalrenor.casio.model.fields;

import fi.dalrenor.casio.model.Field;

public class BinaryField extends AbstractField<byte[]> {

	private static final FieldValidator basicValidator = new FieldValidator() {
		
		@Override
		public boolean validate(Field field) {
			final BinaryField binaryField = (BinaryField)field;
			
			// Starts as passing, so a nullable field passes whatever its value.
			boolean success = true;
			
			if(!binaryField.isNullable()) {
				success = binaryField.getValue() != null;
			}
			
			return success;
		}
	};
	
	public BinaryField(String fieldName, int size, boolean nullable) {
		super(fieldName, FieldType.BINARY, size, nullable, basicValidator);
	}
	
	public String toHex() {		
		throw new UnsupportedOperationException();
	}
		
}
