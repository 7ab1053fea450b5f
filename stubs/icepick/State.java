// Stand-in for the icepick library (not served by any registry): marks a field whose value is saved to and restored
// from the instance-state Bundle by the committed <Class>$$Icepick injector classes.
package icepick;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.FIELD)
public @interface State {
    /** Optional custom Bundler for the field's type. */
    Class<? extends Bundler> value() default Bundler.class;
}
