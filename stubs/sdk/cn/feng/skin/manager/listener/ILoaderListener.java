// Stands in for the skin loader library cn.feng.skin.manager (android-skin-loader).
package cn.feng.skin.manager.listener;

/** Progress of SkinManager.load(path, listener); onSuccess and onFailed run on the main thread. */
public interface ILoaderListener {

	void onStart();

	void onSuccess();

	void onFailed();
}
