/*
 * Builds a debug string for an object. addField adds "name=value" entries in call order and
 * returns this for chaining. toString prints the target's simple class name with the entries in
 * braces, such as Foo{a=1, b=null}.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class ObjectDescriptor {
    public final List<String> fields;
    public final Object target;

    public ObjectDescriptor(Object obj, DescriptorAccess access) {
        Objects.requireNonNull(obj, "null reference");
        this.target = obj;
        this.fields = new ArrayList();
    }

    /**
     * String.valueOf prints null as "null". The builder is sized to the exact entry length.
     */
    public final ObjectDescriptor addField(String name, Object value) {
        List<String> list = this.fields;
        String valueString = String.valueOf(value);
        StringBuilder sb = new StringBuilder((name.length() + 1) + valueString.length());
        sb.append(name);
        sb.append("=");
        sb.append(valueString);
        String entry = sb.toString();
        list.add(entry);
        return this;
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder(100);
        sb.append(this.target.getClass().getSimpleName());
        sb.append('{');
        int size = this.fields.size();
        for (int i = 0; i < size; i++) {
            sb.append(this.fields.get(i));
            // The separator goes only between entries, so no fields gives "Foo{}" and there is no
            // trailing comma.
            if (i < (size - 1)) {
                sb.append(", ");
            }
        }
        sb.append('}');
        return sb.toString();
    }
}
