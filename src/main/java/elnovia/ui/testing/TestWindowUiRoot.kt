package elnovia.ui.testing
