package jp.privavio.tracking.sp.android.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Ordered list of order lines. The raw list must hold only PrivaVioOrderLine, because get,
 * getParameterValeu and getTotalPrice cast every element to it.
 */
public class PrivaVioOrderDetail implements Serializable {
	/** シリアルバージョンUID */
	private static final long serialVersionUID = 1L;
	
	/** 明細リスト */
	private List detailList = null;
	
	public PrivaVioOrderDetail() {
		this.detailList = new ArrayList();
	}
	
	/**
	 * 注文明細を1件追加します。
	 * @param itemCode	商品コード
	 * @param itemName	商品名
	 * @param unitPrice	商品購入単価
	 * @param quantity	数量
	 */
	public final void add(String itemCode, String itemName, double unitPrice, int quantity) {
		// The subtotal is quantity times unit price with no rounding; for example, 3 × 120.0 gives
		// 360.0.
		double subtotal = Double.valueOf(quantity).doubleValue() * unitPrice;
		add(itemCode, itemName, unitPrice, quantity, subtotal);
	}
	
	/**
	 * 注文明細を1件追加します。
	 * @param itemCode	商品コード
	 * @param itemName	商品名
	 * @param unitPrice	商品購入単価
	 * @param quantity	数量
	 * @param subtotal	小計購入金額
	 */
	public final void add(String itemCode, String itemName, double unitPrice, int quantity, double subtotal) {
		PrivaVioOrderLine orderLine = new PrivaVioOrderLine(itemCode, itemName, unitPrice, quantity, subtotal);
		this.detailList.add(orderLine);
	}
	
	/**
	 * 注文明細を1件追加します。
	 * @param orderLine	新たに追加する注文明細データ
	 */
	public final void add(PrivaVioOrderLine orderLine) {
		this.detailList.add(orderLine);
	}
	
	/**
	 * 指定位置に存在する注文明細データを取得します。
	 * @param position	明細を取得する位置（0オリジン）
	 * @return
	 */
	public final PrivaVioOrderLine get(int position) {
		return (PrivaVioOrderLine) this.detailList.get(position);
	}
	
	/**
	 * 全ての注文明細データを取得します。
	 * @return	注文明細リスト
	 */
	public final List getAll() {
		// This returns the live list, so changes made through it change this detail.
		return this.detailList;
	}
	
	/**
	 * One {code,name,unitPrice,quantity,subtotal} block is written per line with no separator,
	 * e.g. "{A1,Pen,120.0,3,360.0}". An empty list gives "". Commas or braces inside a code or
	 * name are written as they are.
	 */
	public final String getParameterValeu() {
		StringBuilder builder = new StringBuilder();
		
		final Iterator iterator = this.detailList.iterator();
		while(iterator.hasNext()) {
			PrivaVioOrderLine orderLine = (PrivaVioOrderLine) iterator.next();
			builder.append(
					"{"
					+ orderLine.getItemCode()
					+ "," + orderLine.getItemName()
					+ "," + String.valueOf(orderLine.getUnitPrice())
					+ "," + String.valueOf(orderLine.getQuantity())
					+ "," + String.valueOf(orderLine.getSubtotal())
					+ "}");
		}
		
		return builder.toString();
	}
	
	/**
	 * This sums the stored subtotals without recomputing them from price and quantity; an empty
	 * list gives 0.0.
	 */
	public final double getTotalPrice() {
		double total = 0D;
		
		final Iterator iterator = this.detailList.iterator();
		while(iterator.hasNext()) {
			PrivaVioOrderLine orderLine = (PrivaVioOrderLine) iterator.next();
			total += orderLine.getSubtotal();
		}
		
		return total;
	}
	
	/**
	 * 登録されている注文明細のサイズ（件数）を返します。
	 * @return
	 */
	public final int size() {
		return this.detailList.size();
	}
	
	@Override
	public final String toString() {
		return "PrivaVioOrderDetail [orderLineList=" + this.detailList + "]";
	}
}
