package net.vallavia.mhwarfare.modules.electronicwarfare.signal;

/** Physical or modeled medium carried by a directed EW link. */
public enum SignalTransport {
    /**
     * Only the two RF values get the resilience multipliers and range scaling in
     * SignalPropagationResilience.
     */
    ANALOG_RF(true),
    DIGITAL_RF(true),
    SATELLITE_RECEIVE(false),
    NONE(false),
    FIBER_OPTIC(false);

    private final boolean radioFrequency;

    SignalTransport(boolean radioFrequency) {
        this.radioFrequency = radioFrequency;
    }

    public boolean usesRadioFrequency() {
        return radioFrequency;
    }
}
