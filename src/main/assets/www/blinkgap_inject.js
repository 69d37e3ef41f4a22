// Injected into every answerSpace page: marks the page as running inside the native app.
window.BMP = window.BMP || {};
window.BMP.BIC = window.BMP.BIC || {};
window.BMP.BIC.isBlinkGap = true;
