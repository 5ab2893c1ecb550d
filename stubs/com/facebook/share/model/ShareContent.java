package com.facebook.share.model;

/**
 * Stand-in for the Facebook SDK's sharing (a sign-in service, not rebuilt).
 */
public abstract class ShareContent {
}
