/*
 * Maps Packet objects to rows of the PACKET table for greenDAO. Properties fixes each field's
 * ordinal and column name, and createTable lays out the same thirteen columns in the same order.
 * bindValues and readEntity convert a Packet to and from those positions, so that order is the
 * contract all four share; adding a field means changing each of them. The key is the nullable id,
 * which is filled from the row id after insert.
 */
package com.fenrorex.ai.local.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.fenrorex.ai.local.entity.Packet;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "PACKET".
 */
public class PacketDao extends AbstractDao<Packet, Long> {

    public static final String TABLENAME = "PACKET";

    /**
     * Properties of entity Packet.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal equals the column's position in createTable and its cursor offset in
         * readEntity; a bind index is the ordinal plus one.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property LangId = new Property(1, int.class, "langId", false, "LANG_ID");
        public final static Property Type = new Property(2, int.class, "type", false, "TYPE");
        public final static Property Provider = new Property(3, int.class, "provider", false, "PROVIDER");
        public final static Property State = new Property(4, int.class, "state", false, "STATE");
        public final static Property ReadBytes = new Property(5, long.class, "readBytes", false, "READ_BYTES");
        public final static Property TotalBytes = new Property(6, long.class, "totalBytes", false, "TOTAL_BYTES");
        public final static Property PackageSize = new Property(7, long.class, "packageSize", false, "PACKAGE_SIZE");
        public final static Property Url = new Property(8, String.class, "url", false, "URL");
        public final static Property Md5 = new Property(9, String.class, "md5", false, "MD5");
        public final static Property FilePath = new Property(10, String.class, "filePath", false, "FILE_PATH");
        public final static Property AppVersion = new Property(11, String.class, "appVersion", false, "APP_VERSION");
        public final static Property PackVersion = new Property(12, String.class, "packVersion", false, "PACK_VERSION");
    }


    public PacketDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false, SQLite rejects the statement when PACKET already exists;
        // DaoMaster.OpenHelper.onCreate passes false for a fresh database.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The eight numeric columns are NOT NULL because Packet holds them as primitives, while
        // the text columns accept NULL for null Strings.
        db.execSQL("CREATE TABLE " + constraint + "\"PACKET\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"LANG_ID\" INTEGER NOT NULL ," + // 1: langId
                "\"TYPE\" INTEGER NOT NULL ," + // 2: type
                "\"PROVIDER\" INTEGER NOT NULL ," + // 3: provider
                "\"STATE\" INTEGER NOT NULL ," + // 4: state
                "\"READ_BYTES\" INTEGER NOT NULL ," + // 5: readBytes
                "\"TOTAL_BYTES\" INTEGER NOT NULL ," + // 6: totalBytes
                "\"PACKAGE_SIZE\" INTEGER NOT NULL ," + // 7: packageSize
                "\"URL\" TEXT," + // 8: url
                "\"MD5\" TEXT," + // 9: md5
                "\"FILE_PATH\" TEXT," + // 10: filePath
                "\"APP_VERSION\" TEXT," + // 11: appVersion
                "\"PACK_VERSION\" TEXT);"); // 12: packVersion
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PACKET\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Packet entity) {
        // bindString and the id check skip nulls, so clearing first makes a null slot NULL instead
        // of keeping a value bound for an earlier entity.
        stmt.clearBindings();
        Long id = entity.getId();
        // An unbound id stays NULL, which lets the AUTOINCREMENT key assign a new row id on
        // insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bind indices are one-based and one above the ordinals: langId, at ordinal 1, binds at
        // index 2.
        stmt.bindLong(2, entity.getLangId());
        stmt.bindLong(3, entity.getType());
        stmt.bindLong(4, entity.getProvider());
        stmt.bindLong(5, entity.getState());
        stmt.bindLong(6, entity.getReadBytes());
        stmt.bindLong(7, entity.getTotalBytes());
        stmt.bindLong(8, entity.getPackageSize());
        bindString(stmt, 9, entity.getUrl());
        bindString(stmt, 10, entity.getMd5());
        bindString(stmt, 11, entity.getFilePath());
        bindString(stmt, 12, entity.getAppVersion());
        bindString(stmt, 13, entity.getPackVersion());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Packet entity) {
        // This overload wraps the Android statement so the one DatabaseStatement version does all
        // the binding.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    /**
     * A null value leaves the slot unbound, and after clearBindings SQLite reads it as NULL.
     */
    private static void bindString(DatabaseStatement stmt, int index, String value) {
        if (value != null) {
            stmt.bindString(index, value);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, so column 0 of the entity is
        // read at offset + 0; a NULL there gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Packet readEntity(Cursor cursor, int offset) {
        Packet entity = new Packet();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Packet entity, int offset) {
        // Only id and the five text columns are null-checked, because the numeric columns are NOT
        // NULL and map to primitive setters.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLangId(cursor.getInt(offset + 1));
        entity.setType(cursor.getInt(offset + 2));
        entity.setProvider(cursor.getInt(offset + 3));
        entity.setState(cursor.getInt(offset + 4));
        entity.setReadBytes(cursor.getLong(offset + 5));
        entity.setTotalBytes(cursor.getLong(offset + 6));
        entity.setPackageSize(cursor.getLong(offset + 7));
        entity.setUrl(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setMd5(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setFilePath(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setAppVersion(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setPackVersion(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
    }

    @Override
    protected final Long updateKeyAfterInsert(Packet entity, long rowId) {
        // Writing the row id back lets a later update or delete of the same object find its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Packet entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Packet entity) {
        // An entity whose id is null counts as not stored yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows update calls on stored Packets, and the state and byte counts
        // change as a download advances.
        return true;
    }

}
