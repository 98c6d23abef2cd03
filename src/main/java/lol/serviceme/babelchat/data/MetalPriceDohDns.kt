package lol.serviceme.babelchat.data

import java.net.InetAddress

import okhttp3.Dns

// Known DoH hosts resolve to their bootstrap addresses; anything else goes to the system resolver.
class MetalPriceDohDns : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        // Returning the bootstrap addresses avoids asking the system resolver for the DoH host
        // itself.
        MetalPriceRepository.DOH_ENDPOINTS.firstOrNull { it.hostname == hostname }?.let {
            return it.bootstrapAddresses
        }
        return Dns.SYSTEM.lookup(hostname)
    }
}
