/*
 * Defines the integer view-type codes for the rows of the book detail list. The raw constants are
 * private and are exposed only through read-only getters. Holders pass these codes back with their
 * clicks.
 */
package com.dravemex.book2.screen.bookDetail.holder

object DetailViewType {
     /**
      * Codes run consecutively from 1000 to 1011; each must stay distinct because listeners and
      * the list tell rows apart by these values alone.
      */
     private const val TYPE_HEADER = 1000

     private const val TYPE_BRIEF = 1001

     private const val TYPE_PLAY = 1002

     private const val TYPE_FIRST_AD = 1003

     private const val TYPE_INTRO = 1004

     private const val TYPE_ME_REVIEW = 1005

     private const val TYPE_RATING = 1006

     private const val TYPE_TOP_REVIEWS = 1007

     private const val TYPE_SECOND_AD = 1008

     private const val TYPE_AUTHOR_BOOKS = 1009

     private const val TYPE_SIMILAR = 1010

     private const val TYPE_FOOTER = 1011


    val typeSecondAd: Int
        get() = TYPE_SECOND_AD

    val typeBrief: Int
        get() = TYPE_BRIEF

    val typeFirstAd: Int
        get() = TYPE_FIRST_AD

    val typeTopReviews: Int
        get() = TYPE_TOP_REVIEWS

    val typeFooter: Int
        get() = TYPE_FOOTER

    val typeMeReview: Int
        get() = TYPE_ME_REVIEW

    val typeHeader: Int
        get() = TYPE_HEADER

    val typeAuthorBooks: Int
        get() = TYPE_AUTHOR_BOOKS

    val typeIntro: Int
        get() = TYPE_INTRO

    val typeSimilar: Int
        get() = TYPE_SIMILAR

    val typeRating: Int
        get() = TYPE_RATING

    val typePlay: Int
        get() = TYPE_PLAY
}
