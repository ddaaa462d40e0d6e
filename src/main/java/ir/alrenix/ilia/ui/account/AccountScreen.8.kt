package ir.alrenix.ilia.ui.account
