// Stands in for the skin loader library cn.feng.skin.manager (android-skin-loader): an attribute
// of a view that follows the current skin.
package cn.feng.skin.manager.entity;

/** A skinnable view attribute (see SkinInflaterFactory) and the resource it shows. */
public class DynamicAttr {

	public String attrName;
	public int refResId;

	public DynamicAttr(String attrName, int refResId) {
		this.attrName = attrName;
		this.refResId = refResId;
	}
}
