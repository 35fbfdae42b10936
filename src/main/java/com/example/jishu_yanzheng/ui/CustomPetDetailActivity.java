package com.example.jishu_yanzheng.ui;

import host.BaseActivity;

/**
 * Detail screen of a custom pet.
 */
public class CustomPetDetailActivity extends BaseActivity {
}
