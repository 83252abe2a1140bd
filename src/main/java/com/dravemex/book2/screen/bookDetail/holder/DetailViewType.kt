package com.dravemex.book2.screen.bookDetail.holder

/**
 * Row view types for the detail list. Each id must stay distinct, since RecyclerView uses the view
 * type to choose the holder for a row.
 */
object DetailViewType {
     private const val TYPE_HEADER = 1000

     private const val TYPE_BRIEF = 1001

     private const val TYPE_TITLE = 1002

     private const val TYPE_AUTHOR = 1003

     private const val TYPE_INTRO = 1004

     private const val TYPE_GENRE = 1005

     private const val TYPE_TIME = 1006

     private const val TYPE_CHAPTERS = 1007

     private const val TYPE_ACTIONS = 1008

     private const val TYPE_IMAGE = 1009

     private const val TYPE_SIMILAR = 1010

     private const val TYPE_FOOTER = 1011


    /**
     * The constants are private and exposed only through these read-only getters.
     */
    val typeActions: Int
        get() = TYPE_ACTIONS

    val typeBrief: Int
        get() = TYPE_BRIEF

    val typeAuthor: Int
        get() = TYPE_AUTHOR

    val typeChapters: Int
        get() = TYPE_CHAPTERS

    val typeFooter: Int
        get() = TYPE_FOOTER

    val typeGenre: Int
        get() = TYPE_GENRE

    val typeHeader: Int
        get() = TYPE_HEADER

    val typeImage: Int
        get() = TYPE_IMAGE

    val typeIntro: Int
        get() = TYPE_INTRO

    val typeSimilar: Int
        get() = TYPE_SIMILAR

    val typeTime: Int
        get() = TYPE_TIME

    val typeTitle: Int
        get() = TYPE_TITLE
}
