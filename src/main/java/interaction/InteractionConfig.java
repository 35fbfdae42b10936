package interaction;

/**
 * Interaction settings read by the floating pet. mode selects the co-care (shared interaction)
 * channel; 0 means it is off, and the pet never polls or reports shared interactions.
 */
public final class InteractionConfig {
    public static int mode = 0;

    private InteractionConfig() {}
}
