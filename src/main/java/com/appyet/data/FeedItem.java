/*
 * Holds one stored item plus some in-memory display state. It offers a comparison and a copy of
 * the stored, user-editable state, so a list can tell when a row changed and take over the new
 * values.
 */
package com.appyet.data;

import android.content.Context;

import java.util.Date;
import java.util.Objects;

/**
 * One article or episode of a feed. DownloadState, PercentDownloaded, isPlaying and playState are
 * display state only, kept in memory for the row that shows the item.
 */
public class FeedItem {
    public enum FlagEnum {
        None, New
    }

    /**
     * Null until DatabaseManager.addFeedItems stores the item and sets this from the insert; the
     * methods that write by id skip null or negative ids.
     */
    private Long FeedItemId;
    private Feed Feed;
    private String Guid;
    private String Title;
    private String Link;
    private String Description;
    private String ImageLink;
    /**
     * Never null on items DatabaseManager reads, because addFeedItems stores the current time for
     * a fetched item that has no date.
     */
    private Date PubDate;
    private String EnclosureLink;
    private String EnclosureType;
    private Integer EnclosureDuration;
    /**
     * Nullable: null means no position has been stored, and DatabaseManager keeps it null rather
     * than turning it into 0.
     */
    private Integer EnclosureCurrentPosition;
    private boolean IsRead;
    private boolean IsStar;
    private boolean IsDeleted;
    private FlagEnum Flag = FlagEnum.None;

    /**
     * Kept in memory only, since DatabaseManager neither reads nor writes this field or the three
     * below. A reloaded item therefore starts again at -2, 0, false and 0.
     */
    public int DownloadState = -2;
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    public Long getFeedItemId() { return FeedItemId; }
    public void setFeedItemId(Long feedItemId) { FeedItemId = feedItemId; }
    public Feed getFeed() { return Feed; }
    public void setFeed(Feed feed) { Feed = feed; }
    public String getGuid() { return Guid; }
    public void setGuid(String guid) { Guid = guid; }
    public String getTitle() { return Title; }
    public void setTitle(String title) { Title = title; }
    public String getLink() { return Link; }
    public void setLink(String link) { Link = link; }
    public String getDescription() { return Description; }
    public void setDescription(String description) { Description = description; }
    public String getImageLink() { return ImageLink; }
    public void setImageLink(String imageLink) { ImageLink = imageLink; }
    public Date getPubDate() { return PubDate; }
    public void setPubDate(Date pubDate) { PubDate = pubDate; }
    public String getEnclosureLink() { return EnclosureLink; }
    public void setEnclosureLink(String enclosureLink) { EnclosureLink = enclosureLink; }
    public String getEnclosureType() { return EnclosureType; }
    public void setEnclosureType(String enclosureType) { EnclosureType = enclosureType; }
    public Integer getEnclosureDuration() { return EnclosureDuration; }
    public void setEnclosureDuration(Integer enclosureDuration) { EnclosureDuration = enclosureDuration; }
    public Integer getEnclosureCurrentPosition() { return EnclosureCurrentPosition; }
    public void setEnclosureCurrentPosition(Integer position) { EnclosureCurrentPosition = position; }
    public boolean getIsRead() { return IsRead; }
    public void setIsRead(boolean isRead) { IsRead = isRead; }
    public boolean getIsStar() { return IsStar; }
    public void setIsStar(boolean isStar) { IsStar = isStar; }
    public boolean getIsDeleted() { return IsDeleted; }
    public void setIsDeleted(boolean isDeleted) { IsDeleted = isDeleted; }
    public void setFlag(FlagEnum flag) { Flag = flag; }

    /**
     * The address the media player and the downloads use: the enclosure's link.
     */
    public String getMediaUrl() {
        return EnclosureLink;
    }

    /**
     * True when the stored state that a list shows (read, star, deleted, play position) is the
     * same in both items.
     */
    public boolean compare(FeedItem other, Context context) {
        // Objects.equals treats two null positions as equal but null against 0 as different, so an
        // item whose first saved position is 0 counts as changed. Title, link and the display
        // fields are not compared.
        return IsRead == other.IsRead && IsStar == other.IsStar && IsDeleted == other.IsDeleted
                && Objects.equals(EnclosureCurrentPosition, other.EnclosureCurrentPosition);
    }

    /**
     * Takes over the stored state that compare checks.
     */
    public void applyChange(FeedItem changed) {
        // Copies only the four stored fields, so afterwards compare(changed) is true. Display
        // fields such as DownloadState, and the item's Feed, stay as they were.
        IsRead = changed.IsRead;
        IsStar = changed.IsStar;
        IsDeleted = changed.IsDeleted;
        EnclosureCurrentPosition = changed.EnclosureCurrentPosition;
    }
}
