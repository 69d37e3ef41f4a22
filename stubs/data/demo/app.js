document.addEventListener('DOMContentLoaded', function () {
    document.body.style.backgroundImage = 'url(/demo/icon.png)';
});
