// Stand-in for com.uservoice.uservoicesdk.Config (the UserVoice support service's settings): only
// the site.
package com.uservoice.uservoicesdk;

public class Config {
    private String site;

    public Config(String site) {
        this.site = site;
    }

    public String getSite() {
        return site;
    }
}
