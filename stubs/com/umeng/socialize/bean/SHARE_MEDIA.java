// Stand-in for the share SDK's SHARE_MEDIA: the platforms ThirdLoginHelper signs in with.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN
}
