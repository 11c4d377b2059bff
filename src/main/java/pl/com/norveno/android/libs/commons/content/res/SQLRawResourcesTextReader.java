package pl.com.norveno.android.libs.commons.content.res;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads SQL scripts kept as raw resources. readLines gives the statements one by one: a statement
 * ends with ';' at the end of a line, so it may span lines.
 */
public class SQLRawResourcesTextReader extends RawResourcesTextReader {

    public SQLRawResourcesTextReader(Resources resources, String charset) {
        super(resources, charset);
    }

    public List<String> readLines(int rawResId) {
        return splitStatements(readText(rawResId));
    }

    public static List<String> splitStatements(String script) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String line : script.split("\r?\n")) {
            if (line.trim().startsWith("--")) {
                continue;
            }
            current.append(line).append('\n');
            if (line.trim().endsWith(";")) {
                addStatement(statements, current);
            }
        }
        addStatement(statements, current);
        return statements;
    }

    private static void addStatement(List<String> statements, StringBuilder current) {
        String statement = current.toString().trim();
        if (statement.endsWith(";")) {
            statement = statement.substring(0, statement.length() - 1).trim();
        }
        if (!statement.isEmpty()) {
            statements.add(statement);
        }
        current.setLength(0);
    }
}
