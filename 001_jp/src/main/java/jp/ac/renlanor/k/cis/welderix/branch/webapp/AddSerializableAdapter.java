/*
 * An ASM ClassVisitor that changes each visited class header so the class also implements
 * java.io.Serializable. Only visit is overridden, so every other event goes unchanged to the next
 * visitor.
 */
package jp.ac.renlanor.k.cis.welderix.branch.webapp;

import java.util.Arrays;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * 直列化可能でないクラスに{@link java.io.Serializable}を追加するクラス変換です。
 */
public class AddSerializableAdapter extends ClassVisitor {
	/**
	 * 直列化可能インターフェースの内部名
	 */
	private static final String SERIALIZABLE = "java/io/Serializable";
	
	/**
	 * 変換結果の出力先を指定し、そのインスタンスを生成します。
	 * 
	 * @param cv
	 *            出力先
	 */
	public AddSerializableAdapter(final ClassVisitor cv) {
		super(Opcodes.ASM9, cv);
	}
	
	@Override
	public void visit(final int version, final int access, final String name, final String signature,
			final String superName, final String[] interfaces) {
		String[] added = interfaces;
		// Adding the name only when missing keeps it from being listed twice; only directly
		// declared interfaces are checked, not inherited ones.
		if (!Arrays.asList(interfaces).contains(SERIALIZABLE)) {
			added = Arrays.copyOf(interfaces, interfaces.length + 1);
			// The copy has one more slot, and the interface name goes into that last slot.
			added[interfaces.length] = SERIALIZABLE;
		}
		super.visit(version, access, name, signature, superName, added);
	}
}
