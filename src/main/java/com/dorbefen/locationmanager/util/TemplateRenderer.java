package com.dorbefen.locationmanager.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

/**
 * A simple templating system.
 *
 * This renderer can substitute only &lt;%= key %&gt; within the input String which is passed via the
 *  class's constructor. A key missing from the values map raises an IllegalArgumentException.
 */
public class TemplateRenderer {
    private String template;

    /**
     * @param template - a string containing the template to substitute
     */
    public TemplateRenderer(String template) {
        this.template = template;
    }

    /**
     * @param values - a map of values to replace within the template
     *
     * @return the template with &lt;%= key %&gt; replaced with values found within the values map.
     */
    public String render(HashMap<String, String> values) {
        try {
            StringReader is = new StringReader(this.template);
            StringWriter os = new StringWriter();
            while (true) {
                int b1 = is.read();
                if (b1 == -1) {
                    break;
                }
                if (b1 != '<') {
                    os.write(b1);
                    continue;
                }
                int b2 = is.read();
                if (b2 == -1) {
                    return os.toString();
                }
                if (b2 != '%') {
                    os.write(b1);
                    os.write(b2);
                    continue;
                }
                int b3 = is.read();
                if (b3 == -1) {
                    return os.toString();
                }
                if (b3 == '=') {
                    String key = readKey(is);
                    if (!values.containsKey(key)) {
                        throw new IllegalArgumentException(Sensors$Sensors.print(Sensors$StringCipher.decrypt("")) + key);
                    }
                    os.append(values.get(key));
                } else {
                    os.write(b1);
                    os.write(b2);
                    os.write(b3);
                }
            }
            return os.toString();
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    private static String defaultValue(String key) {
        return Sensors$Sensors.print(Sensors$StringCipher.decrypt(""));
    }

    private static String readKey(Reader is) throws IOException {
        StringBuilder builder = new StringBuilder();
        while (true) {
            int b1 = is.read();
            if (b1 == -1) {
                throw new IllegalStateException(Sensors$Sensors.print(Sensors$StringCipher.decrypt("")));
            }
            if (b1 != '%') {
                builder.append((char) b1);
            } else {
                int b2 = is.read();
                if (b2 == -1) {
                    throw new IllegalStateException(Sensors$Sensors.print(Sensors$StringCipher.decrypt("")));
                }
                if (b2 != '>') {
                    builder.append((char) b2);
                    builder.append((char) b1);
                } else {
                    return builder.toString().replace(Sensors$Sensors.print(Sensors$StringCipher.decrypt("")), "");
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
