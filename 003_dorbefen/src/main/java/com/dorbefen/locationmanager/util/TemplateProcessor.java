/*
 * Fills a text template by copying it character by character and replacing each <%=name%> marker
 * with the value mapped to that name. replacePlaceholders walks the stored template through a
 * StringReader. Once it has read the three opening characters, it hands the same reader to
 * readPlaceholderName, which consumes the name and the closing %> before the main loop resumes. A
 * name absent from the map, or a template that ends inside a marker, stops the call with an
 * exception.
 */
package com.dorbefen.locationmanager.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

import lombok.SneakyThrows;

public class TemplateProcessor {

    private String template;

    public TemplateProcessor(String template) {
        this.template = template;
    }

    @SneakyThrows
    public String replacePlaceholders(HashMap<String, String> placeholderValues) {
        StringReader     reader       = new StringReader(template);
        StringWriter     writer       = new StringWriter();

        int input;

        while ((input = reader.read()) != -1) {
            if (input == '<') {
                input = reader.read();

                // A '<' that is the last character is not written, because the loop breaks before
                // copying it.
                if (input == -1) {
                    break;
                } if (input == '%') {
                    input = reader.read();

                    if (input == -1) {
                        break;
                    } if (input == '=') {
                        String placeholder = readPlaceholderName(reader);

                        // Keys are matched exactly as readPlaceholderName returns them; a missing
                        // key aborts the whole call, so no partial output is returned.
                        if (!placeholderValues.containsKey(placeholder)) {
                            throw new IllegalArgumentException(StringDecryptor.decryptString(EncodingUtil.decrypt("")) + placeholder);
                        }
                        writer.append(placeholderValues.get(placeholder));
                        continue;
                    }
                    // Any other character after <% is copied back with its prefix, so "<%x" comes
                    // out unchanged.
                    writer.write('<');
                    writer.write('%');
                    writer.write(input);
                } else {
                    writer.write('<');
                    writer.write(input);
                }
            } else {
                writer.write(input);
            }
        }
        return writer.toString();
    }

    private static String fixedMarker(String s) {
        return StringDecryptor.decryptString(EncodingUtil.decrypt(""));
    }

    /**
     * Reads from just after "<%=" up to the closing "%>" and returns the text before it, with one
     * fixed substring stripped out; hitting end of input first throws IllegalStateException.
     */
    private static String readPlaceholderName(Reader reader) throws IOException {
        StringBuilder name = new StringBuilder();
        int input;
        while (true) {
            if ((input = reader.read()) == -1) {
                throw new IllegalStateException(StringDecryptor.decryptString(EncodingUtil.decrypt("")));
            }

            if (input == '%') {
                input = reader.read();

                if (input == -1) {
                    throw new IllegalStateException(StringDecryptor.decryptString(EncodingUtil.decrypt("")));
                } else if (input == '>') {
                    return name.toString().replace(StringDecryptor.decryptString(EncodingUtil.decrypt("")), "");
                }

                name.append((char) input);
            }

            name.append((char) input);
        }
    }
}
