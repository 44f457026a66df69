// Stands in for the request parameters of Google Play Billing (com.android.billingclient:billing):
// QueryPurchasesParams, QueryProductDetailsParams, BillingFlowParams, AcknowledgePurchaseParams.
package com.android.billingclient.api

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder {
        private var productType = ""
        fun setProductType(productType: String) = apply { this.productType = productType }
        fun build() = QueryPurchasesParams(productType)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams private constructor(private val productList: List<Product>) {
    class Product private constructor(private val productId: String, private val productType: String) {
        class Builder {
            private var productId = ""
            private var productType = ""
            fun setProductId(productId: String) = apply { this.productId = productId }
            fun setProductType(productType: String) = apply { this.productType = productType }
            /**
             * An unset id or type builds here with "", where Play Billing's builder throws.
             */
            fun build() = Product(productId, productType)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productList = emptyList<Product>()
        fun setProductList(productList: List<Product>) = apply { this.productList = productList }
        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(private val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(private val productDetails: ProductDetails) {
        class Builder {
            private var productDetails: ProductDetails? = null
            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
            fun build() = ProductDetailsParams(requireNotNull(productDetails))
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var list = emptyList<ProductDetailsParams>()
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { this.list = list }
        fun build() = BillingFlowParams(list)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder {
        private var purchaseToken = ""
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        /**
         * An unset token builds here with "", where Play Billing's builder throws.
         */
        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
