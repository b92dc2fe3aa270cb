/*
 * A field hands itself to this check from isValid; true means the field passes.
 */
package fi.dalrenor.casio.model.fields;

import fi.dalrenor.casio.model.Field;

public interface FieldValidator {
	boolean validate(Field field);
}
