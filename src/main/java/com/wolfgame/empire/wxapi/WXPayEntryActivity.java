package com.wolfgame.empire.wxapi;

/**
 * The activity WeChat answers payments to; handled like every other WeChat answer.
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
