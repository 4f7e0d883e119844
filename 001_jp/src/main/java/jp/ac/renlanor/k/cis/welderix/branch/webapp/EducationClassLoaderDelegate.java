/*
 * Supplies class bytes by finding .class files that the parent loader exposes as plain files, then
 * rewriting each found class with ASM through AddSerializableAdapter. findResource limits the
 * lookup to file-protocol URLs ending in .class, and findClass rewrites whatever bytes the
 * superclass returns for a name; a null from the superclass is passed on unchanged.
 */
package jp.ac.renlanor.k.cis.welderix.branch.webapp;

import java.net.URL;

import jp.ac.renlanor.k.cis.welderix.branch.util.ClassLoaderDelegate;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;

/**
 * 教育用の委譲先クラスローダーです。<br>
 * 親クラスローダーのリソースを読み込みの時点でコード拡張を加えます。
 */
public class EducationClassLoaderDelegate extends ClassLoaderDelegate {
	/**
	 * 親クラスローダーを指定し、そのインスタンスを生成します。
	 * 
	 * @param parent
	 *            親クラスローダー
	 * @exception IllegalArgumentException
	 *                parameter is null.
	 */
	public EducationClassLoaderDelegate(final ClassLoader parent) {
		if (parent == null) {
			throw new IllegalArgumentException("parent is null");
		}
		this.parent = parent;
	}
	
	/**
	 * 親クラスローダー
	 */
	private final ClassLoader parent;
	
	@Override
	protected byte[] findClass(final String binaryName) {
		byte[] bytes = super.findClass(binaryName);
		if (bytes != null) {
			bytes = this.enhance(bytes);
		}
		return bytes;
	}
	
	@Override
	protected URL findResource(final String path) {
		final URL resource = this.parent.getResource(path);
		if (resource == null) {
			return null;
		}
		// Resources inside JARs or behind other non-file URLs yield null, so only loose class
		// files on disk are offered for rewriting.
		if (!resource.getProtocol().equals("file")) {
			return null;
		}
		if (!resource.getPath().endsWith(".class")) {
			return null;
		}
		return resource;
	}
	
	private byte[] enhance(final byte[] bytes) {
		assert (bytes != null);
		final ClassReader reader = new ClassReader(bytes);
		// Flags 0 ask ClassWriter to compute neither frames nor max stack and locals, so it writes
		// the values the adapter passes through.
		final ClassWriter writer = new ClassWriter(0);
		final ClassVisitor output = new AddSerializableAdapter(writer);
		reader.accept(output, 0);
		return writer.toByteArray();
	}
}
