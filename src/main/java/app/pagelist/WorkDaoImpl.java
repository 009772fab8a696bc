/*
 * Implements WorkDao on a Room database for the works table. The constructor builds one prepared
 * insert and one prepared delete; listing uses a query acquired on each call. Each write runs in
 * its own transaction, and listing maps every cursor row to a new Work, ordered newest
 * lastModified first.
 */
package app.pagelist;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.syrovio.paint.coloring.model.Work;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class WorkDaoImpl implements WorkDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Work> __insertionAdapterOfWork;

  private final EntityDeletionOrUpdateAdapter<Work> __deletionAdapterOfWork;

  public WorkDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE means a row that clashes with an existing one on a unique key replaces it,
    // so storing the same work again updates it instead of failing.
    this.__insertionAdapterOfWork = new EntityInsertionAdapter<Work>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `works` (`lastModified`,`name`,`progress`,`rawId`,`workId`,`workPicPath`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Work value) {
        // Placeholders are bound by position, in the column order of the INSERT text; null strings
        // are bound as SQL NULL rather than passed to bindString.
        statement.bindLong(1, value.lastModified);
        if (value.name == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.name);
        }
        statement.bindLong(3, value.progress);
        if (value.rawId == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.rawId);
        }
        if (value.workId == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.workId);
        }
        if (value.workPicPath == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.workPicPath);
        }
      }
    };
    this.__deletionAdapterOfWork = new EntityDeletionOrUpdateAdapter<Work>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `works` WHERE `workId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Work value) {
        // A null workId binds NULL, and `workId = NULL` is never true in SQL, so such a work
        // deletes no row.
        if (value.workId == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.workId);
        }
      }
    };
  }

  /**
   * Empty because every column maps directly to a long, an int or a string.
   */
  public static List<Class<?>> getRequiredConverterTypes() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final Work work) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfWork.insert(work);
      // Reached only if the insert did not throw; without it, endTransaction rolls the write back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Work work) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfWork.handle(work);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Work> getAllWorks() {
    // The 0 is the number of bind arguments; release() in the finally block gives the statement
    // back to Room's pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM works ORDER BY lastModified DESC", 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are looked up once before the loop; a missing column throws
      // IllegalArgumentException.
      final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModified");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
      final int _cursorIndexOfRawId = CursorUtil.getColumnIndexOrThrow(_cursor, "rawId");
      final int _cursorIndexOfWorkId = CursorUtil.getColumnIndexOrThrow(_cursor, "workId");
      final int _cursorIndexOfWorkPicPath = CursorUtil.getColumnIndexOrThrow(_cursor, "workPicPath");
      // Sized from the row count; an empty table gives an empty list, never null.
      final List<Work> _result = new ArrayList<Work>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Work _item;
        _item = new Work();
        _item.lastModified = _cursor.getLong(_cursorIndexOfLastModified);
        // Nullable text columns are checked with isNull so that a SQL NULL becomes a Java null.
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        _item.progress = _cursor.getInt(_cursorIndexOfProgress);
        if (_cursor.isNull(_cursorIndexOfRawId)) {
          _item.rawId = null;
        } else {
          _item.rawId = _cursor.getString(_cursorIndexOfRawId);
        }
        if (_cursor.isNull(_cursorIndexOfWorkId)) {
          _item.workId = null;
        } else {
          _item.workId = _cursor.getString(_cursorIndexOfWorkId);
        }
        if (_cursor.isNull(_cursorIndexOfWorkPicPath)) {
          _item.workPicPath = null;
        } else {
          _item.workPicPath = _cursor.getString(_cursorIndexOfWorkPicPath);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
