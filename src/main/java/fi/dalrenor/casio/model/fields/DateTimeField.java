/*
 * Non-nullable character field capped at 14 characters by CharacterField's basic validator.
 */
package fi.dalrenor.casio.model.fields;

public class DateTimeField extends CharacterField {
	private static final int SIZE = 14; 
	
	public DateTimeField(String fieldName) {
		super(fieldName, SIZE, false);
	}
}
