/*
 * Abstract networking base that combines the download queue, network metrics and download factory
 * roles, and also supplies an event store plugin.
 */
package fi.selbenix.ads.interfaces;

import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;
import fi.selbenix.richiekit.interfaces.NetworkMetrics;
import fi.selbenix.richiekit.interfaces.UrlDownloadFactory;

public abstract class IAppdataNetworking implements IUrlDownloadQueue, NetworkMetrics, UrlDownloadFactory {
    public abstract EventStorePlugin getEventStorePlugin();
}
