// Stands in for the skin loader library cn.feng.skin.manager (android-skin-loader).
package cn.feng.skin.manager.listener;

/** Told by SkinManager when another skin has been loaded. */
public interface ISkinUpdate {

	void onThemeUpdate();
}
