/*
 * Runtime-retained metadata naming a table, its key columns and its source database, which
 * DataAccess reads through getAnnotation.
 */
package fi.dalrenor.casio.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotations for Casio database tables.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface TableInfo {

	String tablename() default "";
	String[] primaryKey() default {""};
	String database() default "";
	boolean preventUpload() default false;
	
}
