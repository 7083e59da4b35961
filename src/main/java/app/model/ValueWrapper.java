package app.model;

import org.json.JSONObject;

/**
 * toJson is final here, so subclasses get their JSON only through ValueWrapperSerializer.
 */
public abstract class ValueWrapper implements json.JsonWritable, json.JsonTemplate {
    /**
     * Returns the value field of the concrete subclass as Object, so callers must cast it.
     */
    public final Object unwrap() {
        // Each subclass needs its own branch; one without a branch falls through to the throw
        // below.
        if (this instanceof AlphaValueNode) {
            return ((AlphaValueNode) this).value;
        } else if (this instanceof BetaValueNode) {
            return ((BetaValueNode) this).value;
        } else if (this instanceof GammaValueNode) {
            return ((GammaValueNode) this).value;
        } else if (this instanceof DeltaValueNode) {
            return ((DeltaValueNode) this).value;
        } else if (this instanceof EpsilonValueNode) {
            return ((EpsilonValueNode) this).value;
        } else if (this instanceof ZetaValueNode) {
            return ((ZetaValueNode) this).value;
        } else if (this instanceof EtaValueNode) {
            return ((EtaValueNode) this).value;
        } else if (this instanceof ThetaValueNode) {
            return ((ThetaValueNode) this).value;
        } else if (this instanceof IotaValueNode) {
            return ((IotaValueNode) this).value;
        } else if (this instanceof KappaValueNode) {
            return ((KappaValueNode) this).value;
        } else if (this instanceof LambdaValueNode) {
            return ((LambdaValueNode) this).value;
        } else if (this instanceof MuValueNode) {
            return ((MuValueNode) this).value;
        } else if (this instanceof NuValueNode) {
            return ((NuValueNode) this).value;
        } else if (this instanceof XiValueNode) {
            return ((XiValueNode) this).value;
        } else if (this instanceof OmicronValueNode) {
            return ((OmicronValueNode) this).value;
        } else if (this instanceof PiValueNode) {
            return ((PiValueNode) this).value;
        } else if (this instanceof ValueNode) {
            return ((ValueNode) this).value;
        } else {
            // Reached by any ValueWrapper subclass not listed above.
            throw new errors.NoMatchingBranchException();
        }
    }

    @Override
    public final JSONObject toJson() {
        // A wrong entry in the serializer table fails here with ClassCastException.
        ValueWrapperSerializer serializer = (ValueWrapperSerializer) serialization.Serialization.serializers.valueWrapperSerializer.getValue();
        return serializer.serialize(serialization.Serialization.registry, this);
    }
}
