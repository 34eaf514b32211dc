package com.appyet.manager;

import app.core.data.model.ForumCatalog;
import com.appyet.context.ApplicationContext;

// SKELETON: to be implemented
public class CredentialManager {
    public CredentialManager(ApplicationContext context) { }
    public String getUserName(ForumCatalog catalog) { return null; }
    public String getUserId(ForumCatalog catalog) { return null; }
}
