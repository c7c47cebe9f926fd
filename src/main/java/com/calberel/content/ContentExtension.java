/*
 * Contract for an environment-bound add-on linked to one content, exposing its own value,
 * persistability checks and content-aware comparison.
 */
package com.calberel.content;

import com.calberel.kiwi.EnvironmentObject;

public interface ContentExtension extends EnvironmentObject {

    public void setContent(Content content);

    public Content getContent();

    public String getValue();

    public void removeContent();

    public boolean isPersistable();

    public boolean isPersistable(boolean contentPersisted);

    public boolean equals(ContentExtension contentExtension, boolean compareContent);
}
