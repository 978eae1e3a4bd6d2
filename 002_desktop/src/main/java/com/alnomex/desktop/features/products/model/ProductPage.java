package com.alnomex.desktop.features.products.model;

import java.util.List;

/** One page of the product search, as cards, with the totals the API reports. */
public record ProductPage(List<ProductCard> products, long total, int pages, int page) {}
