/*
 * Single ORMLite open helper for the app's local SQLite file, tied to the application context.
 * getInstance hands out one shared object per application context. The TABLES array drives both
 * onCreate, which creates every listed table, and onUpgrade, which drops them all and rebuilds
 * them. close() does nothing, so callers may close freely and the helper stays usable. The typed
 * getters return ORMLite DAOs for the mapped classes.
 */
package com.minonix.iportal.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.db.app.AppCategoryApp;
import com.minonix.iportal.db.app.AppComment;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.CollectApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.RankApp;
import com.minonix.iportal.db.app.RecoApp;
import com.minonix.iportal.db.app.RecommendApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.db.app.UserMicroApp;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.index.MsgComponent;
import com.minonix.iportal.db.index.UserComponent;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Cluster;
import com.minonix.iportal.db.msg.ClusterMember;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.FileState;
import com.minonix.iportal.db.msg.PushMessage;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupAlbum;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.db.news.RssOption;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.db.user.CurrentUser;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.SeuLogUtil;

import java.sql.SQLException;

/**
 * 本地数据库（ORMLite），整个应用共用一个实例
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "iportal.db";
	/**
	 * Raising this number makes an existing install run onUpgrade, which empties every table in
	 * TABLES.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * A class must be listed here to get its table created and to be dropped on upgrade; the array
	 * order is the order of creation.
	 */
	private static final Class<?>[] TABLES = { User.class, CurrentUser.class, DepartmentUser.class, Friend.class,
			Group.class, Department.class, CacheApp.class, CollectApp.class, MicroApp.class, UpdateApp.class,
			UserMicroApp.class, AppCategory.class, AppCategoryApp.class, AppComment.class, RankApp.class,
			RecoApp.class, RecommendApp.class, Component.class, UserComponent.class, MsgComponent.class,
			Chat.class, Conversation.class, Cluster.class, ClusterMember.class, PushMessage.class,
			FileState.class, AlbumPicture.class, GroupAlbum.class, NavigationRss.class, RssOption.class,
			Article.class };

	/**
	 * Read and replaced only inside the synchronized getInstance.
	 */
	private static DBHelper instance;

	/**
	 * The application context, used both to open the database and to tell whether the cached
	 * instance still fits.
	 */
	private final Context appContext;

	private DBHelper(Context appContext) {
		super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
		this.appContext = appContext;
	}

	/**
	 * 返回当前应用的实例（应用对象换了，如测试中重新创建Application，则换新实例）
	 */
	public static synchronized DBHelper getInstance(Context context) {
		// Falls back to the given context when it reports no application context.
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// This is an identity comparison: a different Application object gets a fresh helper,
		// while the same one keeps the cached instance.
		if (instance == null || instance.appContext != appContext) {
			instance = new DBHelper(appContext);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			for (Class<?> table : TABLES) {
				// createTableIfNotExists leaves an already present table untouched instead of
				// failing.
				TableUtils.createTableIfNotExists(connectionSource, table);
			}
		} catch (SQLException e) {
			SeuLogUtil.error(e);
			// Rethrown unchecked so the open fails rather than going on with tables missing.
			throw new IllegalStateException("创建数据表失败", e);
		}
	}

	/**
	 * 本地数据都是服务端数据的缓存，升级时重建所有表
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			for (Class<?> table : TABLES) {
				// The third argument tells ORMLite to ignore errors, so a table that was never
				// created does not stop the loop.
				TableUtils.dropTable(connectionSource, table, true);
			}
		} catch (SQLException e) {
			SeuLogUtil.error(e);
			throw new IllegalStateException("删除数据表失败", e);
		}
		// Tables come back empty after an upgrade.
		onCreate(db, connectionSource);
	}

	/**
	 * 数据库由整个进程共用（界面关闭时后台同步可能仍在写入），调用方的close()不关闭它，
	 * 之后的调用照常可用；进程结束时随之释放。
	 */
	@Override
	public void close() {
	}

	/**
	 * Each getter passes the class to ORMLite's getDao. The second type parameter is the id type:
	 * String for UserMicroApp, AppCategoryApp, UserComponent, Chat, Cluster, ClusterMember,
	 * PushMessage, AlbumPicture and RssOption, and Long for the rest.
	 */
	public Dao<User, Long> getUserDao() throws SQLException {
		return getDao(User.class);
	}

	public Dao<CurrentUser, Long> getCurrentUserDao() throws SQLException {
		return getDao(CurrentUser.class);
	}

	public Dao<DepartmentUser, Long> getDepartmentUserDao() throws SQLException {
		return getDao(DepartmentUser.class);
	}

	public Dao<Friend, Long> getFriendDao() throws SQLException {
		return getDao(Friend.class);
	}

	public Dao<Department, Long> getDeptDao() throws SQLException {
		return getDao(Department.class);
	}

	public Dao<CacheApp, Long> getCacheAppDao() throws SQLException {
		return getDao(CacheApp.class);
	}

	public Dao<CollectApp, Long> getCollectDao() throws SQLException {
		return getDao(CollectApp.class);
	}

	public Dao<MicroApp, Long> getMicroAppDao() throws SQLException {
		return getDao(MicroApp.class);
	}

	public Dao<UpdateApp, Long> getUpdateAppDao() throws SQLException {
		return getDao(UpdateApp.class);
	}

	public Dao<UserMicroApp, String> getUserMicroAppDao() throws SQLException {
		return getDao(UserMicroApp.class);
	}

	public Dao<AppCategory, Long> getAppCategoryDao() throws SQLException {
		return getDao(AppCategory.class);
	}

	public Dao<AppCategoryApp, String> getCategoryAppDao() throws SQLException {
		return getDao(AppCategoryApp.class);
	}

	public Dao<AppComment, Long> getAppCommentDao() throws SQLException {
		return getDao(AppComment.class);
	}

	public Dao<RecommendApp, Long> getRappDao() throws SQLException {
		return getDao(RecommendApp.class);
	}

	public Dao<Component, Long> getComponentDao() throws SQLException {
		return getDao(Component.class);
	}

	public Dao<UserComponent, String> getUserComDao() throws SQLException {
		return getDao(UserComponent.class);
	}

	public Dao<MsgComponent, Long> getMsgComponentDao() throws SQLException {
		return getDao(MsgComponent.class);
	}

	public Dao<Chat, String> getChatDao() throws SQLException {
		return getDao(Chat.class);
	}

	public Dao<Conversation, Long> getConversationDao() throws SQLException {
		return getDao(Conversation.class);
	}

	public Dao<Cluster, String> getClusterDao() throws SQLException {
		return getDao(Cluster.class);
	}

	public Dao<ClusterMember, String> getClusterMemberDao() throws SQLException {
		return getDao(ClusterMember.class);
	}

	public Dao<PushMessage, String> getPushDao() throws SQLException {
		return getDao(PushMessage.class);
	}

	public Dao<AlbumPicture, String> getAlbumPictureDao() throws SQLException {
		return getDao(AlbumPicture.class);
	}

	public Dao<NavigationRss, Long> getNavRssDao() throws SQLException {
		return getDao(NavigationRss.class);
	}

	public Dao<RssOption, String> getRssOptionDao() throws SQLException {
		return getDao(RssOption.class);
	}

	public Dao<Article, Long> getArticleDao() throws SQLException {
		return getDao(Article.class);
	}
}
