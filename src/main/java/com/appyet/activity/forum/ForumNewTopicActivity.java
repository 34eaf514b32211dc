package com.appyet.activity.forum;

import androidx.appcompat.app.AppCompatActivity;

// SKELETON: to be implemented
public class ForumNewTopicActivity extends AppCompatActivity {
}
