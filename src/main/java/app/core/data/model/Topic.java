/*
 * Plain data for one forum topic, held in public mutable fields with no logic. It carries ids,
 * author names, counters, dates, state flags and the can* flags, and ForumListItem extends it with
 * forum fields.
 */
package app.core.data.model;

import java.util.Date;

public class Topic {
    public String forumId;
    public String topicId;
    public String title;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public int replyCount;
    public boolean isNew;
    public int viewCount;
    public String authorName;
    public String authorDisplayName;
    public String authorLogin;
    public int likeCount;
    public Date lastReplyDate;
    public Date postDate;
    public String shortContent;
    public String avatarUrl;
    public boolean isSubscribed;
    public boolean canDelete;
    public boolean canClose;
    public boolean canStick;
    public boolean canMove;
    public boolean canApprove;
    public boolean canRename;
    public boolean isApproved;
    public boolean isMoved;
}
