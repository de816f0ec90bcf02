/*
 * Final subclass of BooleanSerializerStub that declares no members of its own.
 */
package unnamed;

public final class BooleanSerializerStubImpl extends BooleanSerializerStub {
}
