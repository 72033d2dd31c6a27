/*
 * Maps one group album to the ORMLite table t_m_groupalbum and draws its cover image. The cover is
 * stored as JSON text in picContent. showImage deserializes it into an AlbumPicture, keeps that in
 * the non-persisted albumPicturedObj field, and reads the cover's nested GroupPicture. From that
 * it builds a thumbnail URL or a full-picture URL keyed by the cover's photoId. Unlike
 * AlbumPicture.showImage, it has no upload-state or local-file branch and uses the thumbnail
 * whenever one is usable.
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
 * 数据表实体类
 */
@DatabaseTable(tableName = "t_m_groupalbum")
public class GroupAlbum implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 专辑ID */
    @DatabaseField(id = true)
    private String albumId;

    /** 创建者ID*/
    @DatabaseField
    private String createrId;

    /** 创建者名称*/
    @DatabaseField
    private String createrName;

    /** 主题 */
    @DatabaseField
    private String subject;

    /** 创建时间*/
    @DatabaseField
    private String createTime;

    /** 描述内容 */
    @DatabaseField
    private String remark;

    /** 图片内容*/
    @DatabaseField
    private String picContent;

    /** 相册内图片数量*/
    @DatabaseField
    private int count;

    /** 有无新添加的图片*/
    @DatabaseField
    private int hasNew;

    /** 所属分组ID*/
    @DatabaseField
    private String boxId;

    /**
     * 专辑对应封面图片对象
     */
    private AlbumPicture albumPicturedObj;

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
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

    public String getPicContent() {
        return picContent;
    }

    public void setPicContent(String picContent) {
        this.picContent = picContent;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getHasNew() {
        return hasNew;
    }

    public void setHasNew(int hasNew) {
        this.hasNew = hasNew;
    }

    public String getBoxId() {
        return boxId;
    }

    public void setBoxId(String boxId) {
        this.boxId = boxId;
    }

    /**
     * Null until showImage or setCoverPicture runs, because the field is not a DatabaseField and
     * is not loaded with the row.
     */
    public AlbumPicture getCoverPicture() {
        return albumPicturedObj;
    }

    /**
     * showImage overwrites this with a fresh parse of picContent, so a value set here does not
     * survive the next display.
     */
    public void setCoverPicture(AlbumPicture aCoverObj) {
        this.albumPicturedObj = aCoverObj;
    }
    
    /**
     * Uses getPicture() on the parsed cover rather than the cover's own showImage. The nested
     * picture must therefore already be present in the deserialized object; the cover's own
     * picContent is not parsed here.
     */
    public void showImage(ImageView aImageV, Context aContxt,
            DisplayImageOptions aOpts) {
        String path = "";
        albumPicturedObj = ReflectUtil.fromJsonString(picContent, AlbumPicture.class);
        // 无图片内容
        if (albumPicturedObj == null||albumPicturedObj.getPicture() == null) {
            path = "drawable://2130837969";
            ImageLoader.getInstance().displayImage(path, aImageV, aOpts, null);
        }
        else {
            // 有图片内容
            ChatThumb _thumbObj = albumPicturedObj.getPicture().getThumb();
            // A thumbnail counts as usable only if it exists and its resId is neither null nor
            // empty.
            if (_thumbObj == null || _thumbObj.getResId() == null
                || _thumbObj.getResId().equals("")) {
                // 没有缩略图地址
                ChatPic _picObj = albumPicturedObj.getPicture().getPic();
                // With no usable thumbnail and no picture resId, path stays the empty string, and
                // that is what goes to displayImage.
                if (_picObj != null 
                    && _picObj.getResId() != null
                    && !_picObj.getResId().equals("")) {
                        // URLs are keyed by the cover's photoId, not by this album's albumId.
                        path = SeuUtil.analyzeFileUrl(
                            _picObj.getResId(),
                            albumPicturedObj.getPhotoId());
                }
            } else {
                path = SeuUtil.analyzeThumbUrl(_thumbObj
                        .getResId(), albumPicturedObj.getPhotoId());
            }
            ImageLoader.getInstance().displayImage(path, aImageV,
                    aOpts, null);
        }
    }

}
