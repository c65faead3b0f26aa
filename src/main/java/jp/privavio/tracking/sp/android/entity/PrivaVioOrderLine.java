package jp.privavio.tracking.sp.android.entity;

import java.io.Serializable;

/**
 * One order line. The subtotal is stored as given and is never derived here, so setting price or
 * quantity does not update it.
 */
public class PrivaVioOrderLine implements Serializable {
    // 商品コード
    private String itemCode = null;
    // 商品名
    private String itemName = null;
    // 数量
    private int quantity;
    // 小計購入金額
    private double subtotal;
    // 商品購入単価
    private double unitPrice;
    
    /**
     * Code and name stay null, and quantity, subtotal and unit price stay zero, until their
     * setters are called.
     */
    public PrivaVioOrderLine() {
        super();
    }
    
    /**
     * Unit price comes before quantity, the same order as PrivaVioOrderDetail.add; swapping the
     * arguments still compiles only when the types allow it.
     */
    public PrivaVioOrderLine(String itemCode, String itemName, double unitPrice, int quantity, double subtotal) {
            super();
            this.itemCode = itemCode;
            this.itemName = itemName;
            this.unitPrice = unitPrice;
            this.quantity = quantity;
            this.subtotal = subtotal;
    }
    
    /**
     * 商品コードを返します。
     * @return
     */
    public final String getItemCode() {
        return itemCode;
    }

    /**
     * 商品名を返します。
     * @return
     */
    public final String getItemName() {
        return itemName;
    }
    
    /**
     * 数量を返します。
     * @return
     */
    public final int getQuantity() {
        return quantity;
    }
    
    /**
     * 小計購入金額を返します。
     * @return
     */
    public final double getSubtotal() {
        return subtotal;
    }
    
    /**
     * 商品購入単価を返します。
     * @return
     */
    public final double getUnitPrice() {
        return unitPrice;
    }
    
    /**
     * 商品コードを設定します。
     * @param itemCode
     */
    public final void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }
    /**
     * 商品名を設定します。
     * @param itemName
     */
    public final void setItemName(String itemName) {
        this.itemName = itemName;
    }
    /**
     * 数量を設定します。
     * @param quantity
     */
    public final void setQuantity(int quantity) {
        this.quantity = quantity;
    }
    /**
     * 小計購入金額を設定します。
     * @param subtotal
     */
    public final void setSubtotal(double subtotal) {
        this.subtotal = subtotal;
    }
    /**
     * 商品購入単価を設定します。
     * @param unitPrice
     */
    public final void setUnitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
    }
    
    @Override
    public final String toString() {
        return "PrivaVioOrderLine [itemCode=" + itemCode + ", itemName=" + itemName + ", quantity=" + quantity + ", subtotal=" + subtotal
                + ", unitPrice=" + unitPrice + "]";
    }
}
