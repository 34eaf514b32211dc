package com.appyet.data;

/**
 * One of the app's screens as configured: a feed module, media, a feed group, a feed query, the
 * download list or a forum. Type names the kind, Layout the item layout of its list.
 */
public class Module {
    private Long ModuleId;
    private String Guid;
    private String Name;
    private String Type;
    private String Layout;
    private String JsonData;
    private boolean IsSubscribed = true;

    public Long getModuleId() { return ModuleId; }
    public void setModuleId(Long moduleId) { ModuleId = moduleId; }
    public String getGuid() { return Guid; }
    public void setGuid(String guid) { Guid = guid; }
    public String getName() { return Name; }
    public void setName(String name) { Name = name; }
    public String getType() { return Type; }
    public void setType(String type) { Type = type; }
    public String getLayout() { return Layout; }
    public void setLayout(String layout) { Layout = layout; }
    public String getJsonData() { return JsonData; }
    public void setJsonData(String jsonData) { JsonData = jsonData; }
    public boolean getIsSubscribed() { return IsSubscribed; }
    public void setIsSubscribed(boolean isSubscribed) { IsSubscribed = isSubscribed; }
}
