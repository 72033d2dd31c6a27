// Stands in for the skin loader library cn.feng.skin.manager (android-skin-loader).
package cn.feng.skin.manager.listener;

import android.view.View;

import java.util.List;

import cn.feng.skin.manager.entity.DynamicAttr;

/** A screen that lets views created in code join the skin. */
public interface IDynamicNewView {

	void dynamicAddView(View view, List<DynamicAttr> pDAttrs);
}
