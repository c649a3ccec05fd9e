/*
 * Keeps string responses in the ORMLite table HttpCache, keyed by a long, each with an expiry time
 * in milliseconds where a negative value means no expiry. getIfExist returns content only for an
 * unexpired row, updateCache inserts or replaces rows, and cleanExpired deletes expired ones. Each
 * call fetches DataBaseHelper.getHelper(mContext), then prints and swallows any SQLException.
 */
package kl.toolkit.cache;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

public class HttpResponseCache {

	Context mContext;

	public HttpResponseCache(Context context) {
		mContext = context;
	}

	/**
	 * Returns null when the row is missing, when it has expired, or when the query fails.
	 */
	public String getIfExist(long key) {
		DataBaseHelper helper = DataBaseHelper.getHelper(mContext);
		try {
			Dao<CacheBean, Long> dao = helper.getDao(CacheBean.class);
			CacheBean bean = dao.queryForId(key);
			if (bean != null
					&& (bean.expiredTime < 0 || bean.expiredTime >= System
							.currentTimeMillis())) {

				return bean.content;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}

	public void updateCache(CacheBean bean) {
		DataBaseHelper helper = DataBaseHelper.getHelper(mContext);
		try {
			Dao<CacheBean, Long> dao = helper.getDao(CacheBean.class);
			// An expiry of 0 is stored as -1, so the row never falls into the range that
			// cleanExpired deletes.
			if (bean.expiredTime == 0) {
				bean.expiredTime = -1l;
			}
			dao.createOrUpdate(bean);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void cleanExpired() {
		DataBaseHelper helper = DataBaseHelper.getHelper(mContext);
		try {
			Dao<CacheBean, Long> dao = helper.getDao(CacheBean.class);
			long now = System.currentTimeMillis();
			DeleteBuilder<CacheBean, Long> deleteBuilder = dao.deleteBuilder();
			// Deletes every row whose expiredTime is from 0 to now; a negative time never expires.
			deleteBuilder.where().between("expiredTime", 0, now);
			deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@DatabaseTable(tableName = "HttpCache")
	public static class CacheBean {
		/**
		 * key is the primary id, so createOrUpdate keeps one row per key.
		 */
		@DatabaseField(id = true)
		long key;
		@DatabaseField
		long expiredTime;
		@DatabaseField
		String content;

		public CacheBean() {

		}

		public CacheBean(long key, long expiredTime, String content) {
			this.key = key;
			this.expiredTime = expiredTime;
			this.content = content;
		}

	}

}
