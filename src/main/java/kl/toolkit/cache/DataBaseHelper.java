/*
 * getHelper hands out one OrmLite helper per application object over the kltoolkit.db file. When
 * the database is first created, it makes the table for HttpResponseCache.CacheBean.
 */
package kl.toolkit.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The toolkit's database, holding the HttpCache table of HttpResponseCache.
 */
public class DataBaseHelper extends OrmLiteSqliteOpenHelper {
	private static final String DATABASE_NAME = "kltoolkit.db";
	private static final int DATABASE_VERSION = 1;
	private static DataBaseHelper helper;

	private final Context context;

	private DataBaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	public static synchronized DataBaseHelper getHelper(Context context) {
		Context app = context.getApplicationContext();
		// The helper is rebuilt whenever the caller's application context differs from the stored
		// one, so the returned helper always holds the current application context.
		if (helper == null || helper.context != app) {
			helper = new DataBaseHelper(app);
		}
		return helper;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, HttpResponseCache.CacheBean.class);
		} catch (SQLException e) {
			// onCreate cannot throw the checked SQLException, so a failed table creation surfaces
			// as an unchecked exception.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		// There is only the first version so far.
	}
}
