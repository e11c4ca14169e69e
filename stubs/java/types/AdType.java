// Stand-in for the ad SDK's ad types: the ad itself, its end card and its start card.
package types;

public enum AdType {
    AD_TYPE_POKKT, AD_TYPE_END_CARD, AD_TYPE_START_CARD
}
