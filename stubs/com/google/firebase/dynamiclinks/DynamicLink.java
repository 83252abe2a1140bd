// Stand-in for com.google.firebase.dynamiclinks.DynamicLink and its parameter builders
// (firebase-dynamic-links, not served at a fitting version). A Dynamic Link is built locally in
// the documented long-link form: <domainUriPrefix>/?link=<deep link>&apn=<package>
// &utm_source=..&utm_medium=..&utm_campaign=..&utm_content=..&st=<title>&sd=<description>
// &si=<image>&efr=1. With no server to shorten it, buildShortDynamicLink returns that long link as
// the short link. A missing deep link or a domainUriPrefix that is not an http(s) URL makes the
// task fail with IllegalArgumentException.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class DynamicLink {
    static final String KEY_LINK = "link";

    private final Uri uri;

    private DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * Missing the library's setIosParameters and the buildShortDynamicLink(int suffix) overload,
     * so iOS parameters and the kind of suffix cannot be set.
     */
    public static final class Builder {
        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters androidParameters;
        private GoogleAnalyticsParameters googleAnalyticsParameters;
        private SocialMetaTagParameters socialMetaTagParameters;
        private NavigationInfoParameters navigationInfoParameters;

        Builder() {
        }

        public Uri getLink() {
            return link;
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public String getDomainUriPrefix() {
            return domainUriPrefix;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters parameters) {
            this.androidParameters = parameters;
            return this;
        }

        public Builder setGoogleAnalyticsParameters(GoogleAnalyticsParameters parameters) {
            this.googleAnalyticsParameters = parameters;
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters parameters) {
            this.socialMetaTagParameters = parameters;
            return this;
        }

        public Builder setNavigationInfoParameters(NavigationInfoParameters parameters) {
            this.navigationInfoParameters = parameters;
            return this;
        }

        public DynamicLink buildDynamicLink() {
            if (link == null) {
                throw new IllegalArgumentException("Link is missing. Set it with setLink().");
            }
            Uri prefix = domainUriPrefix == null ? null : Uri.parse(domainUriPrefix);
            if (prefix == null || prefix.getHost() == null || prefix.getHost().isEmpty()
                    || !("https".equals(prefix.getScheme()) || "http".equals(prefix.getScheme()))) {
                throw new IllegalArgumentException(
                        "FDL domain is missing or invalid. Set it with setDomainUriPrefix(): \""
                                + domainUriPrefix + "\"");
            }
            Uri.Builder b = prefix.buildUpon();
            String path = prefix.getPath();
            if (path == null || path.isEmpty()) {
                b.path("/");
            }
            b.appendQueryParameter(KEY_LINK, link.toString());
            if (androidParameters != null) {
                append(b, "apn", androidParameters.packageName);
            }
            if (googleAnalyticsParameters != null) {
                append(b, "utm_source", googleAnalyticsParameters.source);
                append(b, "utm_medium", googleAnalyticsParameters.medium);
                append(b, "utm_campaign", googleAnalyticsParameters.campaign);
                append(b, "utm_content", googleAnalyticsParameters.content);
            }
            if (socialMetaTagParameters != null) {
                append(b, "st", socialMetaTagParameters.title);
                append(b, "sd", socialMetaTagParameters.description);
                if (socialMetaTagParameters.imageUrl != null) {
                    append(b, "si", socialMetaTagParameters.imageUrl.toString());
                }
            }
            if (navigationInfoParameters != null && navigationInfoParameters.forcedRedirectEnabled) {
                b.appendQueryParameter("efr", "1");
            }
            return new DynamicLink(b.build());
        }

        /**
         * Completes before returning and makes no network call, while the service's task completes
         * later with a new short URL. Here getShortLink is the same Uri that
         * buildDynamicLink().getUri() gives.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            final Uri longLink;
            try {
                longLink = buildDynamicLink().getUri();
            } catch (IllegalArgumentException e) {
                return Tasks.forException(e);
            }
            // The service returns its own preview link. Here it is only the long link with d=1
            // appended as a final query parameter.
            final Uri previewLink = longLink.buildUpon().appendQueryParameter("d", "1").build();
            ShortDynamicLink result = new ShortDynamicLink() {
                @Override
                public Uri getShortLink() {
                    return longLink;
                }

                @Override
                public Uri getPreviewLink() {
                    return previewLink;
                }
            };
            return Tasks.forResult(result);
        }

        private static void append(Uri.Builder b, String key, String value) {
            if (value != null && !value.isEmpty()) {
                b.appendQueryParameter(key, value);
            }
        }
    }

    public static final class AndroidParameters {
        final String packageName;

        private AndroidParameters(String packageName) {
            this.packageName = packageName;
        }

        /**
         * Lacks the library's no-argument Builder, which takes the app's own package, and its
         * setFallbackUrl and setMinimumVersion, so no afl or amv parameters are ever added.
         */
        public static final class Builder {
            private final String packageName;

            public Builder(String packageName) {
                this.packageName = packageName;
            }

            public AndroidParameters build() {
                return new AndroidParameters(packageName);
            }
        }
    }

    public static final class GoogleAnalyticsParameters {
        final String source;
        final String medium;
        final String campaign;
        final String content;

        private GoogleAnalyticsParameters(Builder builder) {
            source = builder.source;
            medium = builder.medium;
            campaign = builder.campaign;
            content = builder.content;
        }

        /**
         * Lacks the library's setTerm and its three-argument constructor, so utm_term is never
         * written.
         */
        public static final class Builder {
            private String source;
            private String medium;
            private String campaign;
            private String content;

            public Builder() {
            }

            public String getSource() {
                return source;
            }

            public Builder setSource(String source) {
                this.source = source;
                return this;
            }

            public String getMedium() {
                return medium;
            }

            public Builder setMedium(String medium) {
                this.medium = medium;
                return this;
            }

            public String getCampaign() {
                return campaign;
            }

            public Builder setCampaign(String campaign) {
                this.campaign = campaign;
                return this;
            }

            public String getContent() {
                return content;
            }

            public Builder setContent(String content) {
                this.content = content;
                return this;
            }

            public GoogleAnalyticsParameters build() {
                return new GoogleAnalyticsParameters(this);
            }
        }
    }

    public static final class SocialMetaTagParameters {
        final String title;
        final String description;
        final Uri imageUrl;

        private SocialMetaTagParameters(Builder builder) {
            title = builder.title;
            description = builder.description;
            imageUrl = builder.imageUrl;
        }

        public static final class Builder {
            private String title;
            private String description;
            private Uri imageUrl;

            public Builder() {
            }

            public String getTitle() {
                return title;
            }

            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            public String getDescription() {
                return description;
            }

            public Builder setDescription(String description) {
                this.description = description;
                return this;
            }

            public Uri getImageUrl() {
                return imageUrl;
            }

            public Builder setImageUrl(Uri imageUrl) {
                this.imageUrl = imageUrl;
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters(this);
            }
        }
    }

    public static final class NavigationInfoParameters {
        final boolean forcedRedirectEnabled;

        private NavigationInfoParameters(boolean forcedRedirectEnabled) {
            this.forcedRedirectEnabled = forcedRedirectEnabled;
        }

        public static final class Builder {
            private boolean forcedRedirectEnabled;

            public Builder() {
            }

            public boolean getForcedRedirectEnabled() {
                return forcedRedirectEnabled;
            }

            public Builder setForcedRedirectEnabled(boolean forcedRedirectEnabled) {
                this.forcedRedirectEnabled = forcedRedirectEnabled;
                return this;
            }

            public NavigationInfoParameters build() {
                return new NavigationInfoParameters(forcedRedirectEnabled);
            }
        }
    }
}
