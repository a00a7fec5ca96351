/*
 * Lookup states of a PlayerProfile, which starts at SEARCHING. Only READY lets tags be added to
 * names.
 */
package dratetro.isa.dev.client.profile;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public enum Status {
    SEARCHING,
    NOT_EXISTING,
    NOT_PLAYER,
    TIMEOUTED,
    API_ISSUE,
    READY
}
