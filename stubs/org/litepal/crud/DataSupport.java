// Stand-in for LitePal (not served here): a small object store on Android SQLite, just what the
// app uses. A subclass is stored in the table named after its simple class name in lower case,
// with an "id" key column and one column per declared non-static field (String TEXT;
// int, long and boolean INTEGER). LitePal.initialize(Context) must run first; it creates the
// tables of the classes that litepal.xml maps.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DataSupport {

    /** Inserts this object as a new row. */
    public boolean save() {
        SQLiteDatabase db = LitePal.getDatabase();
        ContentValues values = new ContentValues();
        for (Field field : columns(getClass())) {
            putValue(values, field, read(field, this));
        }
        // This always inserts a new row and writes no id back into the object; LitePal's save()
        // updates an already saved object's row and assigns the generated id to it.
        return db.insert(tableName(getClass()), null, values) != -1;
    }

    /**
     * Updates the rows matching conditions (a where clause, then its arguments; none: every row)
     * with the fields of this object that hold a value other than the default (null, 0, false).
     * Returns the number of rows changed.
     */
    public int updateAll(String... conditions) {
        SQLiteDatabase db = LitePal.getDatabase();
        ContentValues values = new ContentValues();
        for (Field field : columns(getClass())) {
            Object value = read(field, this);
            if (value == null || Boolean.FALSE.equals(value)
                    || (value instanceof Number && ((Number) value).longValue() == 0)) {
                continue;
            }
            putValue(values, field, value);
        }
        if (values.size() == 0) {
            return 0;
        }
        return db.update(tableName(getClass()), values, whereClause(conditions), whereArgs(conditions));
    }

    /** conditions: a where clause, then its arguments. */
    public static Query where(String... conditions) {
        return new Query(conditions);
    }

    /**
     * Only find and findFirst exist here; LitePal's where() result also chains select, order,
     * limit and offset before finding.
     */
    public static class Query {
        private final String[] conditions;

        private Query(String[] conditions) {
            this.conditions = conditions;
        }

        public <T> List<T> find(Class<T> modelClass) {
            return query(modelClass, conditions, null);
        }

        public <T> T findFirst(Class<T> modelClass) {
            List<T> rows = query(modelClass, conditions, "1");
            return rows.isEmpty() ? null : rows.get(0);
        }
    }

    /** Creates the table of modelClass unless it exists (LitePal.initialize calls it for the mapped classes). */
    public static void createTable(SQLiteDatabase db, Class<?> modelClass) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(tableName(modelClass)).append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns(modelClass)) {
            sql.append(", ").append(field.getName())
                    .append(field.getType() == String.class ? " TEXT" : " INTEGER");
        }
        db.execSQL(sql.append(")").toString());
    }

    private static <T> List<T> query(Class<T> modelClass, String[] conditions, String limit) {
        SQLiteDatabase db = LitePal.getDatabase();
        List<Field> fields = columns(modelClass);
        List<T> rows = new ArrayList<>();
        Cursor cursor = db.query(tableName(modelClass), null, whereClause(conditions), whereArgs(conditions),
                null, null, "id", limit);
        try {
            Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                T row = constructor.newInstance();
                for (Field field : fields) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (index < 0 || cursor.isNull(index)) {
                        continue;
                    }
                    Class<?> type = field.getType();
                    if (type == String.class) {
                        field.set(row, cursor.getString(index));
                    } else if (type == int.class || type == Integer.class) {
                        field.set(row, cursor.getInt(index));
                    } else if (type == long.class || type == Long.class) {
                        field.set(row, cursor.getLong(index));
                    } else {
                        field.set(row, cursor.getInt(index) != 0);
                    }
                }
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("LitePal: cannot build " + modelClass.getName(), e);
        } finally {
            cursor.close();
        }
        return rows;
    }

    private static String tableName(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase(Locale.US);
    }

    /** The stored fields: declared, non-static, non-transient, of a supported type. */
    private static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != DataSupport.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                Class<?> type = field.getType();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                        || "id".equalsIgnoreCase(field.getName())) {
                    continue;
                }
                // Fields of other types, such as float, double, Date or byte arrays, are silently
                // left out here; LitePal maps those to columns too.
                if (type == String.class || type == int.class || type == Integer.class || type == long.class
                        || type == Long.class || type == boolean.class || type == Boolean.class) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Object read(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void putValue(ContentValues values, Field field, Object value) {
        String column = field.getName();
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof String) {
            values.put(column, (String) value);
        } else if (value instanceof Boolean) {
            values.put(column, ((Boolean) value) ? 1 : 0);
        } else {
            values.put(column, ((Number) value).longValue());
        }
    }

    private static String whereClause(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    private static String[] whereArgs(String[] conditions) {
        return conditions == null || conditions.length < 2 ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
    }
}
