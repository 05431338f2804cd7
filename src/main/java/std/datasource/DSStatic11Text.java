package std.datasource;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import std.None;
import std.Result;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSPathDelete;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathWrite;

class DSStatic11Text extends DSStatic10Bytes {
    public static Result<String, DSErr> readUTF8(DataSourceTransaction source, Path path) {
        return readText(source, path, "UTF-8");
    }

    public static Result<String, DSErr> readUTF8(DataSource source, Path path) {
        // Reads run with IsolationLevel.None, while writes below use Default.
        return DS.executeTransaction(source, DataSource.IsolationLevel.None, t -> {
            return readText(t, path, "UTF-8");
        });
    }

    public static Result<None, DSErr> writeUTF8(DataSourceTransaction source, Path path, String text) {
        return writeText(source, path, "UTF-8", text);
    }

    public static Result<None, DSErr> writeUTF8(DataSource source, Path path, String text) {
        return DS.executeTransaction(source, DataSource.IsolationLevel.Default, t -> {
            return writeText(t, path, "UTF-8", text);
        });
    }

    /**
     * Every line, including the last, gets a trailing '\n', and \r\n or \r terminators become
     * '\n'. This differs from the Path variant, which strips the final newline.
     */
    public static Result<String, DSErr> readText(DataSourceTransaction source, Id id, String charsetName) {
        return source.getAbstraction(DSIdRead.class).flatMap(r -> {
            return r.read(id, stream -> {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charsetName));
                StringBuilder s = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    s.append(line);
                    s.append("\n");
                }
                return Result.ok(s.toString());
            });
        });
    }

    /**
     * Line terminators are normalized and one trailing '\n' is removed. For example, "a\r\nb\n"
     * reads as "a\nb", and "a\n\n" reads as "a\n".
     */
    public static Result<String, DSErr> readText(DataSourceTransaction source, Path path, String charsetName) {
        return source.getAbstraction(DSPathRead.class).flatMap(r -> {
            return r.read(path, stream -> {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charsetName));
                StringBuilder s = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    s.append(line);
                    s.append('\n');
                }

                // remove the last newline
                if (s.length() > 0 && s.charAt(s.length() - 1) == '\n') {
                    s.setLength(s.length() - 1);
                }
                return Result.ok(s.toString());
            });
        });
    }

    public static Result<None, DSErr> writeText(DataSourceTransaction source, Path path, String charsetName, String text) {
        // A null text deletes the entry, while an empty string writes an empty blob.
        if (text == null) {
            return source.getAbstraction(DSPathDelete.class).flatMap(
                    d -> d.delete(path)
            );
        }
        return source.getAbstraction(DSPathWrite.class).flatMap(w -> {
            return w.write(path, stream -> {
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, charsetName));
                writer.write(text);
                // The writer is not closed here, so the flush is what pushes the buffered
                // characters into the stream before the closure returns.
                writer.flush();
                return Result.none();
            });
        });
    }
}
