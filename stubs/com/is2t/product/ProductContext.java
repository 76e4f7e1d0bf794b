// Stand-in for the product framework: the base of a product's settings.
package com.is2t.product;

/** The settings of one product run. */
public class ProductContext {
}
