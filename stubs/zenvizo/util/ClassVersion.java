// Stand-in for the maker's utility library (zenvizo.util): change history of a class, kept at run time.
package zenvizo.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** One reason per date ("dd/MM/yyyy"), in the same order. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ClassVersion {
	String[] date();
	String[] reason();
}
