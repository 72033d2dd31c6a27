/*
 * Keeps per-file local state in the ORMLite table t_m_filestate through static helpers, each of
 * which fetches the DAO from the DBHelper singleton. Writes go through createOrUpdate and reads
 * through queryForId. Each SQLException is logged and swallowed, so callers see only null or false
 * when something fails.
 */
package com.minonix.iportal.db.msg;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.util.SeuLogUtil;

import java.sql.SQLException;

/**
 * 聊天文件的本机状态，id为文件的键（"文件消息id_资源id"）：保存时使用的文件名和是否已下载
 */
@DatabaseTable(tableName = "t_m_filestate")
public class FileState {

	@DatabaseField(id = true)
	private String id;
	@DatabaseField
	private String fileName;
	@DatabaseField
	private boolean downLoad;

	public String getId() {
		return id;
	}

	public String getFileName() {
		return fileName;
	}

	public boolean isDownLoad() {
		return downLoad;
	}

	/**
	 * 文件下载或改名后记录
	 */
	public static void saveFileState(Context context, String key, String fileName, boolean downLoad) {
		FileState state = new FileState();
		state.id = key;
		state.fileName = fileName;
		state.downLoad = downLoad;
		try {
			// createOrUpdate replaces the whole row, so a later call with the same key overwrites
			// both fileName and downLoad; a rename must pass the current download flag again.
			getDao(context).createOrUpdate(state);
		} catch (SQLException e) {
			SeuLogUtil.error(e);
		}
	}

	/**
	 * 保存的文件名，没有记录时返回null
	 */
	public static String loadFileName(Context context, String key) {
		FileState state = query(context, key);
		return state == null ? null : state.fileName;
	}

	public static boolean downLoadState(Context context, String key) {
		FileState state = query(context, key);
		// False both when no row exists and when the query failed.
		return state != null && state.downLoad;
	}

	private static FileState query(Context context, String key) {
		try {
			return getDao(context).queryForId(key);
		} catch (SQLException e) {
			SeuLogUtil.error(e);
			return null;
		}
	}

	private static Dao<FileState, String> getDao(Context context) throws SQLException {
		return DBHelper.getInstance(context).getDao(FileState.class);
	}
}
