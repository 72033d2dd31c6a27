/*
 * Stores one album photo as an ORMLite row in t_m_albumpicture and draws it into an ImageView
 * through the Universal Image Loader singleton. The photo's picture data is kept as JSON text in
 * picContent. Each call to showImage parses that text into the non-persisted pictureMode object.
 * It then picks a thumbnail URL, a full-picture URL, a local file URI or a fixed drawable URI,
 * with the upload state deciding between local and server sources. Equality and hashing depend on
 * photoId alone, so instances match by id in sets and lists.
 */
package com.minonix.iportal.db.msg.group;

import android.content.Context;
import android.widget.ImageView;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.db.msg.content.obj.ChatPic;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SeuUtil;

import java.io.Serializable;

/**
 * 1+N相册
 * 相片数据
 *
 */
@DatabaseTable(tableName = "t_m_albumpicture")
public class AlbumPicture implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 正常（已发送/上传成功）
     */
    public static final int STATE_NORMAL = 0;

    /**
     * 发送/上传中（本地已存储）
     */
    public static final int STATE_UPLOAD = 1;

    /**
     * 上传等待
     */
    public static final int STATE_WAITING = 2;

    /**
     * 发送失败/上传失败（本地存储的图片路径）
     */
    public static final int STATE_FAILURE = 3;

    /** id */
    @DatabaseField(id = true)
    private String photoId;

    /** 创建者ID*/
    @DatabaseField
    private String createrId;

    /** 创建者名称*/
    @DatabaseField
    private String createrName;

    /** 名称*/
    @DatabaseField
    private String remark;

    /** 创建时间*/
    @DatabaseField
    private String createTime;

    /** 是否封面*/
    @DatabaseField
    private int isCover;

    /** 图片内容*/
    @DatabaseField
    private String picContent;

    /** 所属分组ID*/
    @DatabaseField
    private String boxId;

    /** 所属专辑ID*/
    @DatabaseField
    private String albumId;

    /** 子相册创建时间排序*/
    @DatabaseField
    private long subCreateTime;

    /** 状态*/
    @DatabaseField
    private int state;

    /**
     * 某个图片对象
     */
    private GroupPicture pictureMode;

    /**
     * Not a DatabaseField, so this selection flag lives only in memory and is never stored with
     * the row.
     */
    private boolean isFileSelect;

    public String getPhotoId() {
        return photoId;
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

    public String getCreaterId() {
        return createrId;
    }

    public void setCreaterId(String createrId) {
        this.createrId = createrId;
    }

    public String getCreaterName() {
        return createrName;
    }

    public void setCreaterName(String createrName) {
        this.createrName = createrName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getIsCover() {
        return isCover;
    }

    public void setIsCover(int isCover) {
        this.isCover = isCover;
    }

    public String getPicContent() {
        return picContent;
    }

    public void setPicContent(String picContent) {
        this.picContent = picContent;
    }

    public String getBoxId() {
        return boxId;
    }

    public void setBoxId(String boxId) {
        this.boxId = boxId;
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public long getSubCreateTime() {
        return subCreateTime;
    }

    public void setSubCreateTime(long subCreateTime) {
        this.subCreateTime = subCreateTime;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Returns what showImage last parsed or what setPicture last stored. It is null before either
     * runs, because the field is not a DatabaseField and is not loaded with the row.
     */
    public GroupPicture getPicture() {
        return pictureMode;
    }

    /**
     * The object set here does not write back to picContent and is replaced the next time
     * showImage runs.
     */
    public void setPicture(GroupPicture aPictureObj) {
        this.pictureMode = aPictureObj;
    }

    public boolean isFileSelect() {
        return isFileSelect;
    }

    public void setFileSelect(boolean isFileSelect) {
        this.isFileSelect = isFileSelect;
    }

    /**
     * Prefers the thumbnail; same as calling the four-argument form with isPic false.
     */
    public void showImage(ImageView aImageV, Context aContxt,
                          DisplayImageOptions aOpts) {
        showImage(aImageV, aContxt, aOpts, false);
    }

    /**
     * isPic true skips the thumbnail and goes straight to the full picture. Example: a
     * STATE_NORMAL photo whose thumb resId is "t1" loads SeuUtil.analyzeThumbUrl("t1", photoId)
     * when isPic is false. With isPic true it loads analyzeFileUrl with the pic's resId instead.
     */
    public void showImage(ImageView aImageV, Context aContxt,
                          DisplayImageOptions aOpts, boolean isPic) {
        String path = "";
        // Re-parsed on every call so the display always follows picContent; any object stored
        // through setPicture is overwritten here.
        pictureMode = ReflectUtil.fromJsonString(picContent, GroupPicture.class);
        // 无图片内容
        if (pictureMode == null) {
            // Fixed drawable URI, shown when picContent yields no object.
            path = "drawable://2130837969";
            ImageLoader.getInstance().displayImage(path, aImageV, aOpts, null);
        }
        else {
            // 有图片内容（发送成功或发送失败）
            ChatThumb _thumbObj = pictureMode.getThumb();
            // The full picture is used when the thumbnail object is missing, its resId is null or
            // empty, or the caller forces it with isPic.
            if (_thumbObj == null || _thumbObj.getResId() == null
                    || _thumbObj.getResId().equals("") || isPic) {
                // 没有缩略图地址
                ChatPic _picObj = pictureMode.getPic();
                if (_picObj != null) {
                    // Every state other than STATE_NORMAL, including STATE_WAITING, loads the
                    // picture's local path as a file URI instead of a server URL.
                    if (state != STATE_NORMAL) {
                        // 有本地临时图片（发送中或发送失败）
                        path = "file:///" + _picObj.getPath();
                    } else {
                        if (_picObj.getResId() != null
                                && !_picObj.getResId().equals("")) {
                            // Both URL builders take photoId alongside the resource id.
                            path = SeuUtil.analyzeFileUrl(
                                    _picObj.getResId(),
                                    photoId);
                        }
                    }
                }
            } else {
                path = SeuUtil.analyzeThumbUrl(_thumbObj
                        .getResId(), photoId);
            }
            // Path is still empty here when there is no pic object, or when a STATE_NORMAL pic has
            // no resId; that empty string is what gets passed to the loader.
            ImageLoader.getInstance().displayImage(path, aImageV,
                    aOpts, null);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof AlbumPicture) {
            // Equality uses photoId only, as hashCode does; two null ids are equal.
            return photoId == null ? ((AlbumPicture) o).getPhotoId() == null : photoId.equals(((AlbumPicture) o).getPhotoId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, matching equals, which treats two null ids as equal.
        return photoId == null ? 0 : photoId.hashCode();
    }

}
