package com.dorbefen.locationmanager.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

public class TemplateRenderer {
    private String template;

    public TemplateRenderer(String template) {
        this.template = template;
    }

    /**
     * Renders a template with given parameters.
     * @param params Substitution parameters.
     * @return Rendered template string.
     * @throws IOException If something bad happens.
     */
    public String render(final HashMap<String, String> params) throws IOException {
        final StringReader reader = new StringReader(template);
        final StringWriter writer = new StringWriter();

        for (int rawValue=reader.read(); rawValue!=-1; ) {
            final char value = (char)rawValue;
            switch (value) {
                case '<': {
                    final int second = reader.read();
                    if (second == -1) {
                        // An incomplete tag at the end of the template is dropped.
                        rawValue = -1;
                        break;
                    }
                    switch (second) {
                        case '%': {
                            final int third = reader.read();
                            if (third == -1) {
                                rawValue = -1;
                                break;
                            }
                            switch (third) {
                                case '=': {
                                    final String key = readKey(reader);
                                    if (!params.containsKey(key)) {
                                        throw new IllegalArgumentException(Strings.print(Sensors.decode(""))+key);
                                    }
                                    writer.append(params.get(key));
                                    rawValue = reader.read();
                                    break;
                                }
                                default: {
                                    writer.write(value);
                                    writer.write(second);
                                    writer.write(third);
                                    rawValue = reader.read();
                                }
                            }
                            break;
                        }
                        default: {
                            writer.write(value);
                            writer.write(second);
                            rawValue = reader.read();
                        }
                    }
                    break;
                }
                default: {
                    writer.write(value);
                    rawValue = reader.read();
                }
            }
        }

        return writer.toString();
    }

    private static String fallbackText(String phrase) {
        String revOne = Sensors.decode("");

        return Strings.print(revOne);
    }

    private static String readKey(final Reader reader) throws IOException {
        final StringBuilder keyBuilder = new StringBuilder();
        do {
            final int valueCh = reader.read();
            if (valueCh == -1) {
                throw new IllegalStateException(Strings.print(Sensors.decode("")));
            }
            switch ((char)valueCh) {
                case '%': {
                    final int second = reader.read();
                    if (second == -1) {
                        throw new IllegalStateException(Strings.print(Sensors.decode("")));
                    }
                    switch (second) {
                        case '>': {
                            final String valueString = keyBuilder.toString();
                            return valueString.replace(Strings.print(Sensors.decode("")), "");
                        }
                        default:
                            keyBuilder.append((char)second);
                    }
                    keyBuilder.append((char)valueCh);
                    break;
                }
                default:
                    keyBuilder.append((char)valueCh);
            }
        } while (true);
    }
}
