/*
 * Tree node for one checklist result. A leaf has a kind, a size and an optional Java element. A
 * group takes its kind from its children and has neither size nor element. getAdapter lets views
 * reach the leaf's Java element through IAdaptable.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.internal.core.inspect;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jdt.core.IJavaElement;

/**
 * プロジェクトの検査結果の1項目を表すノード。
 */
public class InspectionNode implements IAdaptable {

	/**
	 * 検査結果の種類。後ろのものほど悪い。
	 */
	public enum Kind {
		/** 作成済み */
		OK,
		/** 作成済みだがコンパイルエラーがある */
		WARNING,
		/** 未作成 */
		ERROR,
	}

	private final Kind kind;

	private final String description;

	private final int size;

	private final IJavaElement element;

	/**
	 * Leaves get an immutable empty list. A group keeps the caller's list as given, so later
	 * changes to that list show through getChildren, although the group's kind stays fixed.
	 */
	private final List<InspectionNode> children;

	/**
	 * 型を表すノードを生成する。
	 *
	 * @param kind 検査結果の種類
	 * @param description 説明
	 * @param size サイズ; ない場合は負の値
	 * @param element 対応するJava要素; ない場合は{@code null}
	 */
	public InspectionNode(Kind kind, String description, int size, IJavaElement element) {
		this.kind = kind;
		this.description = description;
		this.size = size;
		this.element = element;
		this.children = Collections.emptyList();
	}

	/**
	 * グループを表すノードを生成する。種類は子の中で最も悪いもの (子がなければOK) になる。
	 *
	 * @param description 説明
	 * @param children 子ノードの一覧
	 */
	public InspectionNode(String description, List<InspectionNode> children) {
		// "Worst" follows enum order, OK < WARNING < ERROR: children OK, ERROR, WARNING give
		// ERROR, and no children give OK. The kind is computed once here, not updated later.
		Kind worst = Kind.OK;
		for (InspectionNode child : children) {
			if (child.getKind().compareTo(worst) > 0) {
				worst = child.getKind();
			}
		}
		this.kind = worst;
		this.description = description;
		// -1 marks "no size", so InspectionSerializer leaves the size field empty for groups.
		this.size = -1;
		this.element = null;
		this.children = children;
	}

	public Kind getKind() {
		return kind;
	}

	public String getDescription() {
		return description;
	}

	public int getSize() {
		return size;
	}

	public List<InspectionNode> getChildren() {
		return children;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// isInstance(null) is false, so groups and leaves without an element return null for every
		// adapter type.
		if (adapter.isInstance(element)) {
			return adapter.cast(element);
		}
		return null;
	}
}
