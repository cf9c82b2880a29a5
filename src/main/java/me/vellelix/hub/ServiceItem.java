/*
 * Immutable record of one service's display name, address, category, icon and badge, all fixed by
 * the constructor and read only through getters.
 */
package me.vellelix.hub;

/** One self-hosted web service of the fleet, as listed in the drawer. */
public class ServiceItem {

    private final String id;
    private final String name;
    private final String url;
    private final String category;
    private final String icon;
    private final String badge;

    /**
     * Stores each argument as given, without checks, so a null passes straight through to its
     * getter.
     */
    public ServiceItem(String id, String name, String url, String category, String icon, String badge) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.category = category;
        this.icon = icon;
        this.badge = badge;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getCategory() {
        return category;
    }

    public String getIcon() {
        return icon;
    }

    public String getBadge() {
        return badge;
    }
}
